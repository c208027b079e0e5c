/*
 * Simulates and draws the player's car in fixed-point arithmetic: its speed, heading, position on
 * a ring of track segments, lap timing, race place and pit stops. Each frame update() calls
 * updateSpeed(), which changes speed and then calls moveAndCollide() to move the car, keep it
 * inside the current segment and recount playerPlace against the rivals. update() then moves
 * trackIndex past every segment the car has crossed, counts laps at segment 2, and ends with
 * constrainToTrack(). placeAt() and placeOnGrid() position the car and call setupHandling(), which
 * derives maxSpeed, the game's tolerance and slideScale from the static wing angles. steerLeft()
 * and steerRight() turn the heading unless a wall flag or the heading limit blocks them. drawHud()
 * also runs the pit-stop countdown and reloads wear from the static pitStopTimes list.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Graphics;

public final class PlayerCar {
   public RaceController game;
   /**
    * Starts at -steerBias; update() recomputes it from RaceScene.baseX, RaceScene.baseY and
    * trackOffset.
    */
   public long offsetTime = 0L;
   /**
    * Signed lateral offset of the car along the previous segment's pointA axis, refreshed by
    * moveAndCollide() and constrainToTrack().
    */
   public long trackOffset;
   /**
    * Car position in track space; all movement goes through addScaled on this vector.
    */
   public FixedVector drawingState;
   /**
    * Unit heading vector (cos, sin of heading), rebuilt by updateDirection().
    */
   public FixedVector leftTrackState;
   /**
    * Right-hand normal of leftTrackState, used to judge how squarely the car meets a wall.
    */
   public FixedVector rightTrackState;
   /**
    * Integer angle index passed to game.cos and game.sin; steering changes it by 5 and a wall bump
    * by 1.
    */
   public int heading;
   /**
    * Segment the car is heading into; movement and collision use the segment before it, wrapping
    * from 0 to the last one.
    */
   public int trackIndex;
   public long speed;
   public long maxSpeed;
   public long creepSpeed;
   /**
    * Fixed-point count that drops by one at each crossing of segment 2 in mode 30 and is reloaded
    * from pitStopTimes; a larger wear gives a lower grip.
    */
   public long wear;
   public long grip;
   public long brakeGrip;
   public long accelGrip;
   public long dragGrip;
   /**
    * brakeFactor, accelFactor and dragFactor are all 1.0, so the three derived grips equal grip.
    */
   public final long traction = FixedMath.parse("0.5");
   public final long brakeFactor = FixedMath.parse("1.0");
   public final long accelFactor = FixedMath.parse("1.0");
   public final long dragFactor = FixedMath.parse("1.0");
   public long maxSteerRate = FixedMath.parse("0.5");
   /**
    * 1-based race place shared with the HUD; moveAndCollide() recounts it each frame while neither
    * the race nor this car has finished.
    */
   public static int playerPlace;
   public boolean wasAccelerating = false;
   public boolean wasBraking = false;
   public String label = "Player";
   public int racePoints;
   /**
    * Four corner points forming three straight pieces; the constructor and setupHandling() derive
    * a unit normal and a line offset for each piece.
    */
   public final long[][] trackPoints = new long[][]{{FixedMath.fromWhole(16L), FixedMath.fromWhole(324L)}, {FixedMath.fromWhole(16L), FixedMath.fromWhole(271L)}, {FixedMath.fromWhole(217L), FixedMath.fromWhole(271L)}, {FixedMath.fromWhole(217L), FixedMath.fromWhole(316L)}};
   /**
    * Source points for setupHandling(); resetTrack() points this back at trackPoints.
    */
   public long[][] activePoints = this.trackPoints;
   public FixedVector[] leftNormals;
   public FixedVector[] rightNormals;
   /**
    * For each of the three pieces, the dot product of its unit normal with its first point.
    */
   public long[] lanePositions = new long[3];
   /**
    * Number of pitStopTimes entries in use; pitStopIndex walks them in order.
    */
   public static int pitStopCount = 1;
   public static int pitStopIndex;
   /**
    * Lap numbers of scheduled pit stops, stored as Integer; the constructor reads entry 0 in mode
    * 30 when more than six positions race, so it must hold an entry by then.
    */
   public static Vector pitStopTimes = new Vector(3);
   /**
    * lapsDone value at which update() starts the next pit stop.
    */
   public int nextPitLap;
   /**
    * Wing angles and limits are static, so every PlayerCar shares them; setupHandling() turns them
    * into handling values.
    */
   public static long rearWingAngle = RaceController.toRadians(45L);
   public static long rearWingMax = RaceController.toRadians(70L);
   public static long rearWingMin = RaceController.toRadians(10L);
   public static long rearWingStep = RaceController.toRadians(1L);
   /**
    * A fifth of the span between the rear wing's minimum and maximum.
    */
   public static long rearWingBand = FixedMath.div(rearWingMax - rearWingMin, FixedMath.fromWhole(5L));
   public static long frontWingAngle = RaceController.toRadians(45L);
   public static long frontWingMax = RaceController.toRadians(70L);
   public static long frontWingMin = RaceController.toRadians(10L);
   public static long frontWingStep = RaceController.toRadians(1L);
   public static long frontWingBand = FixedMath.div(frontWingMax - frontWingMin, FixedMath.fromWhole(5L));
   public static int tireType;
   public static long pitStopDuration;
   /**
    * Wall-clock stamp of the last pit-timer tick; -1 until a stop is first scheduled.
    */
   public static long pitStopEnd = -1L;
   /**
    * Milliseconds left in the running pit stop; drawHud() counts it down while it is positive.
    */
   public static long pitStopTimer;
   public static long[] timeSamples = new long[2];
   public final long gravity = FixedMath.parse("2.70");
   public final long friction = FixedMath.parse("0.1");
   public static long brakeSpeed = FixedMath.parse("0.5");
   /**
    * Margins inside a segment's half-width: the left limit is -halfLength + minSteerValue, the
    * right limit halfLength - minSteer, and a car pushed off the right wall lands at halfLength -
    * steerRate.
    */
   public static final long minSteer = FixedMath.parse("0.38");
   public static final long minSteerValue = FixedMath.parse("0.38");
   public static final long steerRate = FixedMath.parse("0.33");
   /**
    * steerStep is the lateral gap and steerRange the along-track window used when shoving rivals
    * beside the player.
    */
   public static final long steerStep = FixedMath.parse("1.0");
   public static final long steerRange = FixedMath.parse("5.2");
   /**
    * Threshold on pointB · rightTrackState that decides whether a wall contact turns the car by
    * one heading step.
    */
   public static final long bumpThreshold = FixedMath.parse("0.2");
   /**
    * Floor applied to maxSpeed by applyDamage().
    */
   public static final long startStamp = FixedMath.parse("1.8");
   public FixedVector lastPosition;
   /**
    * steerRightFlag is set by a left-wall bump and blocks steerLeft(); steerLeftFlag is set by a
    * right-wall bump and blocks steerRight().
    */
   public int steerLeftFlag;
   public int steerRightFlag;
   /**
    * Reset to 1 each move; set to 0 when a turning wall bump happens beyond the segment's full
    * half-width on that side.
    */
   public int rightLaneFlag;
   public int leftLaneFlag;
   public long driftStart;
   /**
    * Speed lost per unit frameDelta while the car is outside the track band.
    */
   public final long driftLimit;
   /**
    * Above this speed, steering also slides the car sideways and bleeds speed.
    */
   public final long slideThreshold;
   public long slideAmount;
   public long slideScale;
   public long slideDecay;
   /**
    * Draw calls left for the lap-time panel; update() sets it to 50 when a lap completes.
    */
   public int pitStopFrames;
   public int lapsDone;
   public long bestLap;
   public long lastLap;
   public boolean finished;
   public long totalTime;
   /**
    * 1 while in segment 1 after at least one lap; added to lapsDone when compared with a rival's
    * lap plus startLineFlag.
    */
   public int lapFlag;
   /**
    * Used as the divisor of 10 in update()'s offsetTime formula.
    */
   public static final long minPitTime = FixedMath.fromWhole(10L);
   /**
    * Lateral bound of 5 used when shoving rivals and in offsetTime.
    */
   public static final long maxSteerValue = FixedMath.parse("5");
   public static long steerBias = FixedMath.parse("2.5");
   public int carFrame;
   public int animFrame;
   /**
    * Wall the car scraped this frame, set by moveAndCollide(); drawCar() draws dust on that side.
    */
   public static boolean crashedLeft;
   public static boolean crashedRight;
   /**
    * Alternates between 0 and 1 to flicker the dust image.
    */
   public static int blinkFrame;
   public static String speedUnit;
   public static String lapLabel;
   /**
    * Cleared and reused for each HUD string; speedUnit and lapLabel are built once in the
    * constructor from translated text.
    */
   public static StringBuffer textBuffer = new StringBuffer(16);
   public static String hudText;
   public int pitX;
   public int pitY;

   public final void updateDirection() {
      // Heading becomes a unit vector, and its right normal is written into rightTrackState so
      // both stay consistent.
      this.leftTrackState.x = this.game.cos(this.heading);
      this.leftTrackState.y = this.game.sin(this.heading);
      this.leftTrackState.rightNormalTo(this.rightTrackState);
   }

   public final void updateGrip() {
      // grip = traction × (1.3 − wear / positions); for example, wear 1 with 7 positions gives 0.5
      // × (1.3 − 0.143) ≈ 0.579, and the three derived grips copy it because their factors are
      // 1.0.
      this.grip = FixedMath.mul(this.traction, FixedMath.parse("1.3") - FixedMath.div(this.wear, FixedMath.fromWhole(RaceController.positions)));
      this.brakeGrip = FixedMath.mul(this.grip, this.brakeFactor);
      this.accelGrip = FixedMath.mul(this.grip, this.accelFactor);
      this.dragGrip = FixedMath.mul(this.grip, this.dragFactor);
   }

   public PlayerCar(RaceController game) {
      new FixedVector();
      this.lastPosition = new FixedVector();
      this.driftStart = FixedMath.parse("0.5");
      this.driftLimit = FixedMath.parse("0.25");
      this.slideThreshold = FixedMath.parse("0.8");
      this.slideScale = FixedMath.parse("1.0");
      this.slideDecay = FixedMath.parse("0.001");
      this.pitStopFrames = 0;
      this.lapsDone = 0;
      this.bestLap = 2147483647L;
      this.lastLap = 0L;
      this.finished = false;
      this.totalTime = 0L;
      this.lapFlag = 0;
      this.carFrame = 3;
      this.animFrame = 0;
      this.pitY = 0;
      this.game = game;
      speedUnit = (new StringBuffer(" ")).append(game.canvas.menu.translate("mph")).toString();
      lapLabel = (new StringBuffer(String.valueOf(game.canvas.menu.translate("Lap")))).append(" ").toString();
      this.heading = 0;
      this.leftTrackState = new FixedVector();
      this.drawingState = new FixedVector();
      this.rightTrackState = new FixedVector();
      this.offsetTime = 0L;
      pitStopIndex = 0;
      this.speed = 0L;
      this.maxSpeed = FixedMath.parse("3.20");
      this.creepSpeed = FixedMath.parse("0.5");
      // In mode 30 with more than six positions, wear starts at the first scheduled pit lap, which
      // needs pitStopTimes entry 0.
      if((30 == game.mode || 30 == game.subMode) && RaceController.positions > 6) {
         this.wear = FixedMath.fromWhole(((Integer)pitStopTimes.elementAt(0)).intValue());
         this.updateGrip();
      } else {
         // Compute the grip as if seven positions were in play, then restore the count
         short previousPositions = RaceController.positions;
         RaceController.positions = 7;
         this.wear = FixedMath.fromWhole(1L);
         this.updateGrip();
         RaceController.positions = previousPositions;
      }

      this.resetTrack();
      // offsetTime must be set after resetTrack(), because resetTrack() restores steerBias first.
      this.offsetTime = -steerBias;
      this.rightNormals = new FixedVector[3];

      // Each piece's normal is (dy, −dx) of its two points, normalised; its lane position is that
      // normal dotted with the piece's first point.
      for(int i = 0; i < 3; ++i) {
         this.rightNormals[i] = new FixedVector();
         this.rightNormals[i].set(this.trackPoints[i + 1][1] - this.trackPoints[i][1], -(this.trackPoints[i + 1][0] - this.trackPoints[i][0]));
         this.rightNormals[i].normalize();
         this.lanePositions[i] = FixedMath.mul(this.rightNormals[i].x, this.trackPoints[i][0]) + FixedMath.mul(this.rightNormals[i].y, this.trackPoints[i][1]);
      }

   }

   public final void setupHandling() {
      // maxSpeed = 2.70 + speedRange × (averageMax − averageMin) / averageMax, so lower wing
      // angles raise top speed and wings at their maxima give exactly gravity.
      long averageMin = FixedMath.div(rearWingAngle + frontWingAngle, FixedMath.fromWhole(2L));
      long averageMax = FixedMath.div(rearWingMax + frontWingMax, FixedMath.fromWhole(2L));
      long speedRange = FixedMath.div(FixedMath.parse("4.20") - this.gravity, averageMax);
      this.maxSpeed = this.gravity + FixedMath.mul(speedRange, FixedMath.div(averageMax - averageMin, averageMax));
      // The game's tolerance, used as the sideways slide rate in steering, shrinks as the rear
      // wing nears its maximum.
      this.game.tolerance = FixedMath.mul(this.friction, FixedMath.div(rearWingMax - rearWingAngle, rearWingMax));
      // slideScale runs linearly from 0.4 at the front wing's minimum to 1.0 at its maximum; at 45
      // within 10..70 it is 0.4 + 0.6 × 35/60 = 0.75.
      this.slideScale = FixedMath.parse("0.4") + FixedMath.mul(FixedMath.parse("0.6"), FixedMath.div(frontWingAngle - frontWingMin, frontWingMax - frontWingMin));
      this.updateDirection();
      this.leftNormals = new FixedVector[3];

      // Rebuilds leftNormals from activePoints and overwrites the lanePositions the constructor
      // derived.
      for(int i = 0; i < 3; ++i) {
         this.leftNormals[i] = new FixedVector();
         this.leftNormals[i].set(this.activePoints[i + 1][1] - this.activePoints[i][1], -(this.activePoints[i + 1][0] - this.activePoints[i][0]));
         this.leftNormals[i].normalize();
         this.lanePositions[i] = FixedMath.mul(this.leftNormals[i].x, this.activePoints[i][0]) + FixedMath.mul(this.leftNormals[i].y, this.activePoints[i][1]);
      }

   }

   /**
    * Position is pointC plus along × pointA plus across × pointB; handling is recomputed from the
    * current wings.
    */
   public final void placeAt(Sector sector, int startHeading, long along, long across) {
      this.drawingState.set(sector.pointC);
      this.drawingState.addScaled(sector.pointA, along);
      this.drawingState.addScaled(sector.pointB, across);
      this.heading = startHeading;
      this.setupHandling();
   }

   public final void placeOnGrid(Sector sector, int startHeading) {
      this.drawingState.set(sector.pointC);
      // Starts the car half of halfLength back along pointA from the segment's pointC.
      this.drawingState.addScaled(sector.pointA, -(sector.halfLength >> 1));
      this.heading = startHeading;
      this.setupHandling();
   }

   public final void updateSpeed() {
      // Auto-accelerate eases speed toward maxSpeed by frameDelta × (maxSpeed − speed) × 0.1215 ×
      // brakeGrip / maxSpeed; from 0 with maxSpeed 3.2 and brakeGrip 0.579, the first unit of
      // frameDelta adds about 0.07.
      if(this.game.autoAccelerate && !this.wasBraking) {
         this.speed += FixedMath.mul(RaceController.frameDelta, FixedMath.div(FixedMath.mul(this.maxSpeed - this.speed, FixedMath.mul(FixedMath.parse("0.1215"), this.brakeGrip)), this.maxSpeed));
         if(this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
         }

         this.wasBraking = false;
      }

      // Manual throttle uses the same easing with brakeSpeed × accelGrip as the rate.
      if(!this.game.autoAccelerate && this.wasAccelerating) {
         this.speed += FixedMath.mul(RaceController.frameDelta, FixedMath.div(FixedMath.mul(this.maxSpeed - this.speed, FixedMath.mul(brakeSpeed, this.accelGrip)), this.maxSpeed));
         if(this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
         }

         this.wasBraking = false;
      }

      // Braking removes a fixed 0.170352 per unit frameDelta and never lets speed go negative.
      if(this.wasBraking) {
         this.speed -= FixedMath.mul(RaceController.frameDelta, FixedMath.parse("0.170352"));
         if(this.speed < 0L) {
            this.speed = 0L;
         }
      }

      // Movement runs after the speed change so this frame's speed is the one applied.
      this.moveAndCollide();
   }

   public final void applyDamage() {
      // Speed is clamped to the reduced maximum before the 1.8 floor is applied, so speed can end
      // below a maxSpeed that was lifted back to 1.8.
      this.maxSpeed -= this.game.hitSpeedLoss;
      if(this.speed > this.maxSpeed) {
         this.speed = this.maxSpeed;
      }

      if(this.maxSpeed < startStamp) {
         this.maxSpeed = startStamp;
      }

   }

   /**
    * Second wall pass run at the end of update(): inside the band it does nothing; outside it
    * slows the car, pushes it back inside and may turn it. Unlike moveAndCollide(), it slides by
    * speed without scaling by frameDelta.
    */
   public final void constrainToTrack() {
      this.steerLeftFlag = 0;
      this.steerRightFlag = 0;
      // Collision uses the segment before trackIndex, wrapping index 0 to the last segment.
      int previousIndex = this.trackIndex - 1;
      if(previousIndex < 0) {
         previousIndex += this.game.race.segments.length;
      }

      Sector sector = this.game.race.segments[previousIndex];
      this.lastPosition.setDiff(this.drawingState, sector.pointC);
      long lateral = this.lastPosition.dot(sector.pointA);
      this.trackOffset = lateral;
      if(lateral > sector.halfLength - minSteer || lateral < -sector.halfLength + minSteerValue) {
         if(this.speed > this.creepSpeed) {
            this.speed -= FixedMath.mul(RaceController.frameDelta, this.driftLimit);
         }

         if(this.speed < 0L) {
            this.speed = 0L;
         }

         // Left wall: the push sets lateral to exactly −halfLength + minSteerValue, because
         // lateral + (−(halfLength + lateral − 0.38)) = −halfLength + 0.38.
         if(lateral < -sector.halfLength + minSteerValue) {
            this.drawingState.addScaled(sector.pointA, -(sector.halfLength + lateral - minSteerValue));
            if(this.game.soundOn) {
               try {
                  this.game.sound.playCrash();
               } catch (Exception e) {
                  ;
               }
            }

            // Heading already points away from the left wall, so the car just carries on along it.
            if(sector.pointA.dot(this.leftTrackState) >= 0L) {
               this.drawingState.addScaled(this.leftTrackState, this.speed);
               return;
            }

            // Heading into the left wall: a glancing contact turns the heading one step and costs
            // top speed.
            if(sector.pointB.dot(this.rightTrackState) > bumpThreshold) {
               --this.heading;
               this.updateDirection();
               if(this.steerRightFlag == 0) {
                  this.applyDamage();
               }

               this.steerRightFlag = 1;
            } else {
               this.steerRightFlag = 0;
            }

            this.drawingState.addScaled(sector.pointB, this.speed);
            return;
         }

         // Right wall: lateral is reset to halfLength − steerRate, 0.33 in from the edge.
         this.drawingState.addScaled(sector.pointA, sector.halfLength - lateral - steerRate);
         // Only a heading into the right wall can turn the car; otherwise nothing more happens.
         if(sector.pointA.dot(this.leftTrackState) >= 0L) {
            if(sector.pointB.dot(this.rightTrackState) < bumpThreshold) {
               ++this.heading;
               this.updateDirection();
               if(this.steerLeftFlag == 0) {
                  this.applyDamage();
               }

               if(this.game.soundOn) {
                  try {
                     this.game.sound.playCrash();
                  } catch (Exception e) {
                     System.out.println("Exception in playing carGrassCrash");
                  }
               }

               this.steerLeftFlag = 1;
               return;
            }

            this.steerLeftFlag = 0;
            return;
         }

         return;
      }

   }

   /**
    * Moves the car by frameDelta × speed along its heading when inside the band. Otherwise it
    * slows the car, pushes it back in and slides it along pointB, turning it one step when it
    * meets the wall at a glancing angle. It then shoves nearby rivals sideways and recounts
    * playerPlace.
    */
   public final void moveAndCollide() {
      this.steerLeftFlag = 0;
      this.steerRightFlag = 0;
      crashedRight = false;
      crashedLeft = false;
      this.leftLaneFlag = 1;
      this.rightLaneFlag = 1;
      int previousIndex = this.trackIndex - 1;
      if(previousIndex < 0) {
         previousIndex += this.game.race.segments.length;
      }

      Sector sector = this.game.race.segments[previousIndex];
      this.lastPosition.setDiff(this.drawingState, sector.pointC);
      long lateral = this.lastPosition.dot(sector.pointA);
      this.trackOffset = lateral;
      if(lateral <= sector.halfLength - minSteer && lateral >= -sector.halfLength + minSteerValue) {
         this.drawingState.addScaled(this.leftTrackState, FixedMath.mul(RaceController.frameDelta, this.speed));
      } else {
         if(this.speed > this.creepSpeed) {
            this.speed -= FixedMath.mul(RaceController.frameDelta, this.driftLimit);
         }

         if(this.speed < 0L) {
            this.speed = 0L;
         }

         if(lateral < -sector.halfLength + minSteerValue) {
            crashedLeft = true;
            this.drawingState.addScaled(sector.pointA, -(sector.halfLength + lateral - minSteerValue));
            // Heading is off the left wall, so the car keeps its normal motion.
            if(sector.pointA.dot(this.leftTrackState) >= 0L) {
               this.drawingState.addScaled(this.leftTrackState, FixedMath.mul(RaceController.frameDelta, this.speed));
            } else {
               if(sector.pointB.dot(this.rightTrackState) > bumpThreshold) {
                  --this.heading;
                  this.updateDirection();
                  this.steerRightFlag = 1;
                  // Left-lane flag drops only when the car was past the actual edge, not just
                  // inside the margin.
                  if(lateral < -sector.halfLength) {
                     this.leftLaneFlag = 0;
                  } else {
                     this.leftLaneFlag = 1;
                  }
               } else {
                  this.steerRightFlag = 0;
               }

               this.drawingState.addScaled(sector.pointB, FixedMath.mul(RaceController.frameDelta, this.speed));
            }
         } else {
            crashedRight = true;
            this.drawingState.addScaled(sector.pointA, sector.halfLength - lateral - steerRate);
            // For the right wall, a heading with a non-positive pointA component moves away from
            // it, so normal motion continues.
            if(sector.pointA.dot(this.leftTrackState) <= 0L) {
               this.drawingState.addScaled(this.leftTrackState, FixedMath.mul(RaceController.frameDelta, this.speed));
            } else {
               if(sector.pointB.dot(this.rightTrackState) < bumpThreshold) {
                  ++this.heading;
                  this.updateDirection();
                  this.steerLeftFlag = 1;
                  if(lateral > sector.halfLength) {
                     this.rightLaneFlag = 0;
                  } else {
                     this.rightLaneFlag = 1;
                  }
               } else {
                  this.steerLeftFlag = 0;
               }

               this.drawingState.addScaled(sector.pointB, FixedMath.mul(RaceController.frameDelta, this.speed));
            }
         }
      }

      // Along-track distance of the car within the previous segment, compared against the rivals'
      // physics.z.
      long along = this.lastPosition.dot(sector.pointB);
      if(!this.game.raceFinished && !this.finished) {
         playerPlace = 1;
      }

      // A rival on the same segment, within 1.0 sideways, inside the ±5.2 window and more than 2.6
      // behind the player is moved to exactly 1.0 beside it. If that passes ±4, it is mirrored:
      // lateral 3.5 with a rival at 3.8 sets 4.5, which becomes −4.5.
      for(int i = 0; i < RaceScene.carCount; ++i) {
         Car car = this.game.race.rivals[i];
         // Push an opponent just ahead of the player out of the way
         if(car.segmentIndex == previousIndex && car.physics.x < lateral + steerStep && car.physics.x > lateral - steerStep && car.physics.z < along + steerRange && car.physics.z > along - steerRange && car.physics.z + (steerRange >> 1) < along) {
            if(car.physics.x > lateral) {
               car.physics.x = lateral + steerStep;
               if(car.physics.x > maxSteerValue - steerStep) {
                  car.physics.x = -car.physics.x;
               }
            } else {
               car.physics.x = lateral - steerStep;
               if(car.physics.x < -maxSteerValue + steerStep) {
                  car.physics.x = -car.physics.x;
               }
            }
         }

         // Every opponent further along the race moves the player one place back
         if(!this.game.raceFinished && !this.finished && !car.retired) {
            // Ranks by lap plus start-line flag, then by segment index, then by z within the same
            // segment; retired rivals never count.
            if(car.lap + car.startLineFlag > this.lapsDone + this.lapFlag) {
               ++playerPlace;
            } else if(car.lap + car.startLineFlag == this.lapsDone + this.lapFlag) {
               if(car.segmentIndex > previousIndex) {
                  ++playerPlace;
               } else if(car.segmentIndex == previousIndex && car.physics.z > along) {
                  ++playerPlace;
               }
            }
         }
      }

   }

   /**
    * Blocked when a right-turning wall bump set steerRightFlag, or when the heading's pointA
    * component is already below −maxSteerRate. Otherwise heading grows by 5 and 5 is returned,
    * else 0.
    */
   public final int steerLeft() {
      if(1 == this.steerRightFlag) {
         return 0;
      } else {
         FixedVector offset = new FixedVector();
         Object target = null;
         int previousIndex = this.trackIndex - 1;
         if(previousIndex < 0) {
            previousIndex += this.game.race.segments.length;
         }

         Sector sector = this.game.race.segments[previousIndex];
         if(this.leftTrackState.dot(sector.pointA) < -this.maxSteerRate) {
            return 0;
         } else {
            FixedMath.mul(FixedMath.fromWhole(3L), FixedMath.mul(this.dragGrip, FixedMath.fromWhole(1L) - FixedMath.div(this.speed, this.maxSpeed)));
            int steps = 0;
            // Above slideThreshold the car drifts along +pointA by frameDelta × (speed − 0.8) ×
            // tolerance and loses frameDelta × (speed − 0.8) × 0.001 of speed; at speed 2.0 the
            // excess is 1.2.
            if(this.speed > this.slideThreshold) {
               this.slideAmount = FixedMath.mul(this.speed - this.slideThreshold, this.game.tolerance);
               this.drawingState.addScaled(sector.pointA, FixedMath.mul(RaceController.frameDelta, this.slideAmount));
               FixedMath.mul(FixedMath.mul(RaceController.frameDelta, this.speed - this.slideThreshold), this.slideScale);
               this.speed -= FixedMath.mul(FixedMath.mul(RaceController.frameDelta, this.speed - this.slideThreshold), this.slideDecay);
            }

            this.heading += 5;
            this.updateDirection();
            return 5;
         }
      }
   }

   /**
    * Mirror of steerLeft(): blocked by steerLeftFlag or a pointA component above maxSteerRate,
    * drifts along −pointA, and lowers heading by 5.
    */
   public final int steerRight() {
      if(1 == this.steerLeftFlag) {
         return 0;
      } else {
         FixedVector offset = new FixedVector();
         Object target = null;
         int previousIndex = this.trackIndex - 1;
         if(previousIndex < 0) {
            previousIndex += this.game.race.segments.length;
         }

         Sector sector = this.game.race.segments[previousIndex];
         if(this.leftTrackState.dot(sector.pointA) > this.maxSteerRate) {
            return 0;
         } else {
            FixedMath.mul(FixedMath.fromWhole(3L), FixedMath.fromWhole(1L) - FixedMath.div(this.speed, this.maxSpeed));
            int steps = 0;
            if(this.speed > this.slideThreshold) {
               this.slideAmount = FixedMath.mul(this.speed - this.slideThreshold, this.game.tolerance);
               this.drawingState.addScaled(sector.pointA, FixedMath.mul(RaceController.frameDelta, -this.slideAmount));
               FixedMath.mul(FixedMath.mul(RaceController.frameDelta, this.speed - this.slideThreshold), this.slideScale);
               this.speed -= FixedMath.mul(FixedMath.mul(RaceController.frameDelta, this.speed - this.slideThreshold), this.slideDecay);
            }

            this.heading -= 5;
            this.updateDirection();
            return 5;
         }
      }
   }

   public final long lapTime() {
      // Wall-clock milliseconds since the lap started, minus pause time; each call rereads the
      // clock.
      return System.currentTimeMillis() - this.game.startTimeStamp - this.game.lastPauseTime;
   }

   public final void update() {
      this.updateSpeed();
      // offsetTime = −2.5 + (baseX − baseY) × (5 − trackOffset) / 10, so a car at lateral 5 gets
      // exactly −steerBias.
      this.offsetTime = -steerBias + FixedMath.div(FixedMath.mul(RaceScene.baseX - RaceScene.baseY, maxSteerValue - this.trackOffset), minPitTime);
      FixedVector relative = new FixedVector();
      Sector sector = this.game.race.segments[this.trackIndex];
      relative.setDiff(this.drawingState, sector.pointC);

      // Advance past every segment whose end the car has already crossed
      for(long passed = relative.dot(sector.pointB); passed > 0L; passed = relative.dot(sector.pointB)) {
         ++this.trackIndex;
         if(this.trackIndex >= this.game.race.segments.length) {
            this.trackIndex -= this.game.race.segments.length;
         }

         if(this.lapsDone > 0 && this.trackIndex == 1) {
            this.lapFlag = 1;
         } else {
            this.lapFlag = 0;
         }

         // Entering segment 2 is the lap line: it starts the clock in time-trial modes, lowers
         // wear, may schedule a pit stop and counts a lap.
         if(this.trackIndex == 2) {
            if(40 == this.game.mode || 50 == this.game.subMode) {
               if(this.lapsDone == 0 && this.game.countdown > 2) {
                  this.game.countdown = 2;
                  this.game.startTimeStamp = System.currentTimeMillis();
               }
            }

            if(30 == this.game.mode || 30 == this.game.subMode) {
               if(RaceController.positions > 6) {
                  this.wear -= FixedMath.fromWhole(1L);
                  this.updateGrip();
               }
            }

            if(30 == this.game.mode && RaceController.laps > 6) {
               try {
                  if(this.lapsDone == this.nextPitLap) {
                     pitStopTimer = 30000L;
                     pitStopEnd = System.currentTimeMillis();
                     // nextInt() % 3 ranges from −2 to 2, so with wear 3 the stop lasts 5 to 9
                     // seconds.
                     pitStopDuration = 1000L * (4L + FixedMath.toWhole(this.wear) + RaceScene.random.nextInt() % 3);
                  }
               } catch (Exception e) {
                  Alert alert = new Alert("ERR", (new StringBuffer("e:")).append(e).append(", cp:").append(pitStopIndex).toString(), null, AlertType.ERROR);
                  alert.setTimeout(Alert.FOREVER);
                  this.game.canvas.midlet.display.setCurrent(alert);
               }
            }

            ++this.lapsDone;
            // The first crossing only starts lap counting; timing begins from the second crossing
            // onward.
            if(1 < this.lapsDone) {
               if(this.bestLap > this.lapTime()) {
                  this.bestLap = this.lapTime();
               }

               this.totalTime += this.lapTime();
               // Finishing takes one crossing more than laps, because the first crossing does not
               // count as a lap.
               if(this.lapsDone > RaceController.laps) {
                  // A negative timeBase means no car has finished yet, so the first finisher's
                  // total becomes the reference.
                  if(this.game.race.timeBase < 0L) {
                     this.game.race.timeBase = this.totalTime;
                  }

                  if(this.game.subMode != 50 && (this.game.mode == 20 || this.game.mode == 40)) {
                     this.game.raceFinished = true;
                  } else if(this.game.mode == 30) {
                     this.finished = true;
                  }
               }

               // All lap-time reads must come before startTimeStamp is reset below, or they would
               // measure the new lap.
               this.lastLap = this.lapTime();
               this.pitStopFrames = 50;
               this.game.startTimeStamp = System.currentTimeMillis();
               this.game.lastPauseTime = 0L;
            }
         }

         sector = this.game.race.segments[this.trackIndex];
         relative.setDiff(this.drawingState, sector.pointC);
      }

      if(this.trackIndex >= this.game.race.segments.length) {
         this.trackIndex -= this.game.race.segments.length;
      }

      // The wall check runs after segment advance so it uses the segment the car is now in.
      this.constrainToTrack();
   }

   public final void drawCar(Graphics graphics) {
      if(this.speed > 0L) {
         ++this.animFrame;
         if(this.animFrame > 1) {
            this.animFrame = 0;
         }
      }

      // carFrame values below 2 map to 0, then 2, 3 and 4 map to 1 to 3, and 5 or more map to 4.
      int frame = this.carFrame < 2 ? 0 : (this.carFrame < 3 ? 1 : (this.carFrame < 4 ? 2 : (this.carFrame < 5 ? 3 : 4)));
      // Anchor 33 is HCENTER | BOTTOM, so the car sits at the bottom centre of the screen;
      // animFrame alternates only while moving.
      graphics.drawImage(this.game.carImages[frame][this.animFrame], this.game.screenWidth >> 1, this.game.screenHeight - 3, 33);
      if(crashedLeft) {
         // Dust is anchored VCENTER | RIGHT left of the car; the masking keeps blinkFrame at 0 or
         // 1.
         graphics.drawImage(this.game.dustImages[blinkFrame], (this.game.screenWidth >> 1) - 10, this.game.screenHeight - 3, 10);
         blinkFrame ^= 1;
         blinkFrame &= 1;
      } else if(crashedRight) {
         graphics.drawImage(this.game.dustImages[blinkFrame], (this.game.screenWidth >> 1) + 10, this.game.screenHeight - 3, 6);
         blinkFrame ^= 1;
         blinkFrame &= 1;
      }

   }

   public final void drawHud(Graphics graphics) {
      // Displayed speed is speed × 100 as a whole number, so 3.2 shows as 320.
      int displaySpeed = (int)FixedMath.toWhole(FixedMath.mul(this.speed, FixedMath.fromWhole(100L)));
      graphics.setFont(this.game.hudFont);
      graphics.setColor(0, 0, 0);
      textBuffer.setLength(0);
      textBuffer.append(displaySpeed);
      textBuffer.append(speedUnit);
      hudText = textBuffer.toString();
      // Each string is drawn in black one pixel lower, then in red on top, to give a shadow.
      graphics.drawString(hudText, 5, 2, 20);
      graphics.setColor(255, 0, 0);
      graphics.drawString(hudText, 5, 1, 20);
      if(this.game.subMode != 50) {
         textBuffer.setLength(0);
         textBuffer.append(lapLabel);
         graphics.setColor(0, 0, 0);
         // With no lap counted the HUD shows 1/N, and once lapsDone reaches laps it stays at N/N.
         if(this.lapsDone == 0) {
            textBuffer.append("1/");
            textBuffer.append(RaceController.laps);
         } else if(this.lapsDone >= RaceController.laps) {
            textBuffer.append(RaceController.laps);
            textBuffer.append("/");
            textBuffer.append(RaceController.laps);
         } else {
            textBuffer.append(this.lapsDone);
            textBuffer.append("/");
            textBuffer.append(RaceController.laps);
         }

         hudText = textBuffer.toString();
         graphics.drawString(hudText, 5, 18, 20);
         graphics.setColor(255, 0, 0);
         graphics.drawString(hudText, 5, 17, 20);
         textBuffer.setLength(0);
         textBuffer.append(playerPlace);
         textBuffer.append("/");
         textBuffer.append(RaceScene.carCount + 1);
         graphics.setColor(0, 0, 0);
         hudText = textBuffer.toString();
         graphics.drawString(hudText, 200, 2, 24);
         graphics.setColor(255, 0, 0);
         graphics.drawString(hudText, 200, 1, 24);
      }

      // The race timer shows the total of finished laps plus the current lap's elapsed time.
      if(this.game.countdown <= 2) {
         long elapsed = System.currentTimeMillis() - this.game.startTimeStamp - this.game.lastPauseTime;
         graphics.setFont(this.game.hudFont);
         graphics.setColor(0, 0, 0);
         graphics.drawString(RaceController.formatTime(this.totalTime + elapsed), 8, 40, 20);
      }

      if(this.pitStopFrames >= 0 && this.lapsDone > 1) {
         this.drawLapTimes(graphics);
         --this.pitStopFrames;
      }

      hudText = null;
      // A running pit stop counts down by real elapsed time, brakes the car each frame and
      // alternates the text between white and red on odd or even milliseconds.
      if(pitStopTimer > 0L) {
         pitStopTimer -= System.currentTimeMillis() - pitStopEnd;
         pitStopEnd = System.currentTimeMillis();
         this.speed -= FixedMath.mul(RaceController.frameDelta, FixedMath.parse("0.170352"));
         if(this.speed < 0L) {
            this.speed = 0L;
         }

         if(pitStopTimer % 2L == 0L) {
            graphics.setColor(16777215);
         } else {
            graphics.setColor(16711680);
         }

         graphics.drawString(this.game.canvas.menu.translate("PitStop"), 0, this.game.screenHeight, 36);
         // When the stop ends, the screen switches, and the next stop is loaded. Wear becomes the
         // lap gap between consecutive entries, so entries 5 and 12 give wear 7.
         if(pitStopTimer <= 0L) {
            pitStopTimer = 0L;
            this.game.canvas.screenState = 800;
            pitStopEnd = System.currentTimeMillis();
            if(pitStopIndex < pitStopCount - 1) {
               ++pitStopIndex;

               try {
                  this.nextPitLap = ((Integer)pitStopTimes.elementAt(pitStopIndex)).intValue();
               } catch (Exception e) {
                  Alert alert = new Alert("ERR", (new StringBuffer("e:")).append(e).append(", cp:").append(pitStopIndex).toString(), null, AlertType.ERROR);
                  alert.setTimeout(Alert.FOREVER);
                  this.game.canvas.midlet.display.setCurrent(alert);
               }

               this.wear = FixedMath.fromWhole(((Integer)pitStopTimes.elementAt(pitStopIndex)).intValue() - ((Integer)pitStopTimes.elementAt(pitStopIndex - 1)).intValue());
               this.updateGrip();
            }
         }
      }

   }

   public final void drawLapTimes(Graphics graphics) {
      // The panel is placed 10 pixels in from the bottom-right corner, with the best and last lap
      // times drawn on two rows inside it.
      this.pitX = this.game.screenWidth - this.game.panelImage.getWidth();
      this.pitY = this.game.screenHeight - this.game.panelImage.getHeight();
      graphics.setFont(this.game.hudFont);
      graphics.drawImage(this.game.panelImage, this.pitX - 10, this.pitY - 10, 20);
      graphics.setColor(255, 255, 0);
      textBuffer.setLength(0);
      textBuffer.append("B:");
      textBuffer.append(RaceController.formatTime(this.bestLap));
      graphics.drawString(textBuffer.toString(), this.pitX - 3, this.pitY - 4, 20);
      graphics.setColor(255, 255, 0);
      textBuffer.setLength(0);
      textBuffer.append("L:");
      textBuffer.append(RaceController.formatTime(this.lastLap));
      graphics.drawString(textBuffer.toString(), this.pitX - 3, this.pitY + 13, 20);
   }

   public final void resetTrack() {
      // leftNormals becomes the same array as rightNormals, not a copy.
      steerBias = FixedMath.parse("2.5");
      this.activePoints = this.trackPoints;
      this.leftNormals = this.rightNormals;
   }
}
