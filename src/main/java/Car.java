/**
 * Moves one computer-controlled car around a looped list of track segments, adjusting its speed
 * toward a target chosen per segment. start must run first: it places the car, sets its speed
 * limits, registers it with its starting segment and plans pit stops for races longer than 6 laps.
 * Each later update call eases speed toward targetSpeed, advances distance within the segment,
 * carries the car across segment boundaries, and re-registers it with the segment it lands in. On
 * entering segment 1 it counts a lap, may begin a pit stop, and times the finished lap. It can
 * also retire the car at random, and it records race finish on shared race state.
 */
public final class Car {
    public TrackObject physics;
    public int segmentPosition;
    public int segmentIndex;
    public long speed;
    public long maxSpeed;
    public String name;
    public int slot;
    public int grid = 0;
    public long accel;
    public long targetSpeed;
    /**
     * start divides maxSpeed by variance + 1, so the default 26 gives an acceleration of maxSpeed
     * / 27 per unit of frameDelta.
     */
    public int variance = 26;
    public long stepSize;
    public int stepCount;
    public int stepsTotal;
    public int plannedStops = 1;
    public int stopsDone;
    /**
     * Three entries match the largest plannedStops start can pick.
     */
    public int[] stopLaps = new int[3];
    public long pitTime;
    public long pitTimeBase;
    public long basePosition;
    public boolean inPitStop = false;
    /**
     * Holds a timestamp while a lap runs; for a moment during update it holds that lap's elapsed
     * time instead. A negative value means timing has not started.
     */
    public long lapStartTime = -1L;
    public long bestLap = Long.MAX_VALUE;
    public long totalTime;
    public long pausedTime;
    public int lap = 0;
    public int startLineFlag;
    public boolean retired = false;
    public boolean halfwayChecked = false;
    public static RaceScene world;
    /**
     * Static, so the retirement countdown is shared by every car: segment crossings by any car
     * advance ticksSinceRetire toward retireDelay.
     */
    public static int retireDelay;
    public static int ticksSinceRetire;
    public static RaceController race;
    public long bonusSpeed;
    public int points;
    public int totalPoints;
    public int spinTimer;

    public Car() {
        this.lapStartTime = -1;
        this.bestLap = Long.MAX_VALUE;
        this.lap = 1;
        this.stopsDone = 0;
    }

    /**
     * lap keeps its field default of 0 here, so the first pass into segment 1 only raises it to 1,
     * and lap timing begins from the second pass.
     */
    public Car(TileSprite sprite, String name) {
        this.physics = new TrackObject(this, sprite, 0L, 0L, 0L);
        this.name = name;
    }

    public final void start(int startSegment, long trackPosition, long segmentDistance, long topSpeed) {
        this.physics.x = trackPosition;
        this.basePosition = trackPosition;
        this.physics.z = segmentDistance;
        this.physics.y = 0;
        this.maxSpeed = topSpeed;
        this.targetSpeed = topSpeed;
        // Example: with a maxSpeed of 27 and variance 26, accel is 1, so reaching full speed from
        // rest takes about 27 units of frameDelta.
        this.accel = FixedMath.div(this.maxSpeed, FixedMath.fromWhole(this.variance + 1));
        this.segmentIndex = startSegment;
        // addCar returns the car's slot in that segment; it is kept so update can later pass it to
        // removeCar.
        this.segmentPosition = world.segments[this.segmentIndex].addCar(this.physics);
        if (RaceController.laps > 6) {
            // Picks 1, 2 or 3 stops at random.
            this.plannedStops = (Math.abs(RaceScene.random.nextInt()) >> 1) % 3 + 1;
            // Each stop lap adds 1..lapSpan to the previous one, so stop laps rise and never equal
            // RaceController.positions. With positions 10 and 2 stops, lapSpan is 5 and the stops
            // could fall on laps 3 and 7.
            this.pitTimeBase = FixedMath.fromWhole(RaceController.positions / this.plannedStops);
            int lapSpan = RaceController.positions / this.plannedStops;
            int previousLap = 0;
            for (int stopIndex = 0; stopIndex < this.plannedStops; ++stopIndex) {
                previousLap += (Math.abs(RaceScene.random.nextInt()) >> 1) % lapSpan + 1;
                if (RaceController.positions == previousLap) {
                    --previousLap;
                }
                this.stopLaps[stopIndex] = previousLap;
            }
        } else {
            // Races of 6 laps or fewer plan no stops, so stopLaps is never read and the pit check
            // in update cannot fire.
            this.plannedStops = 0;
        }
    }

    public final void update() {
        if (this.retired) {
            return;
        }
        // Speed moves toward targetSpeed by accel scaled by frameDelta. It is capped at maxSpeed
        // when rising and floored at 0 when falling.
        if (this.speed < this.targetSpeed) {
            this.speed += FixedMath.mul(RaceController.frameDelta, this.accel);
            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }
        } else if (this.speed > this.targetSpeed) {
            this.speed -= FixedMath.mul(RaceController.frameDelta, this.accel);
            if (this.speed < 0) {
                this.speed = 0;
            }
        }
        // A pit stop slides the car sideways one stepSize per call for stepsTotal calls. Once the
        // slide ends and the car is out of the pit, x snaps back to the lane stored in start.
        if (this.stepCount < this.stepsTotal) {
            this.physics.x += this.stepSize;
            ++this.stepCount;
        } else if (this.stepCount >= this.stepsTotal && !this.inPitStop) {
            this.physics.x = this.basePosition;
        }
        // The pit clock only runs after the slide into the pit lane has finished.
        if (this.inPitStop) {
            if (this.stepCount >= this.stepsTotal) {
                this.pitTime -= RaceController.frameDelta;
                if (this.pitTime < 0) {
                    this.pitTime = 0;
                    this.inPitStop = false;
                    this.targetSpeed = this.maxSpeed;
                    this.stepCount = 0;
                    // Restarting the step counter with a negated step slides the car back out by
                    // the same distance over the same number of calls.
                    this.stepSize = -this.stepSize;
                }
            }
            // A car in the pit never advances along the track, so z, the segment and the lap stay
            // frozen until it leaves.
            return;
        }
        // The first lap's clock starts at the race's shared start stamp when countdown reaches 2,
        // not at the moment this car first moves.
        if (this.lapStartTime < 0 && race.countdown == 2) {
            this.lapStartTime = race.startTimeStamp;
        }
        // A nonzero bonusSpeed lengthens this frame's step as if extra time had passed, and is
        // then cleared so it applies once.
        this.physics.z += FixedMath.mul(RaceController.frameDelta + this.bonusSpeed, this.speed);
        if (this.bonusSpeed > 0) {
            this.bonusSpeed = 0;
        }
        boolean advanced = false;
        Sector previousSegment = this.world.segments[this.segmentIndex];
        Sector activeSegment = previousSegment;
        // Once per segment, past its halfway point, the car looks at the next segment (wrapping to
        // 0) and sets a corner speed from the dot product of the two segments' pointB vectors.
        if (!this.halfwayChecked && this.physics.z > previousSegment.length >> 1) {
            int midpointIndex = this.segmentIndex + 1;
            if (midpointIndex >= this.world.segments.length) {
                midpointIndex -= this.world.segments.length;
            }
            Sector midpointSegment = this.world.segments[midpointIndex];
            long midpointDistance = midpointSegment.pointB.dot(previousSegment.pointB);
            midpointSegment.pointB.dot(previousSegment.pointA);
            if (midpointDistance > FixedMath.parse("0.999")) {
                this.targetSpeed = this.maxSpeed;
            } else {
                // Example: a dot product of 0.9 gives maxSpeed * 0.9 * 0.52, about 0.47 of top
                // speed. Above 0.999 the segments count as straight and full speed is restored.
                this.targetSpeed = FixedMath.mul(FixedMath.mul(this.maxSpeed, midpointDistance), FixedMath.parse("0.52"));
            }
            this.halfwayChecked = true;
        }
        // A loop rather than a single test, so a large step can cross several short segments in
        // one frame, carrying the leftover distance each time.
        while (this.physics.z > activeSegment.length) {
            this.halfwayChecked = false;
            ++this.segmentIndex;
            this.physics.z -= activeSegment.length;
            if (this.segmentIndex >= this.world.segments.length) {
                this.segmentIndex -= this.world.segments.length;
            }
            // startLineFlag is 1 only for the crossing that lands on segment 0, and is cleared by
            // the next crossing.
            if (this.lap > 0 && this.segmentIndex == 0) {
                this.startLineFlag = 1;
            } else {
                this.startLineFlag = 0;
            }
            if (this.segmentIndex == 1) {
                // A stop is taken only when race.mode is 30, stops remain, and the lap being
                // completed equals the next planned stop lap. stopsDone then selects the following
                // entry.
                if (30 == race.mode && this.stopsDone < this.plannedStops && RaceController.laps > 6 && this.lap == this.stopLaps[this.stopsDone]) {
                    System.out.println("pit stop!");
                    this.inPitStop = true;
                    // Example: with a pitTimeBase of 5 and a random remainder of 1, this gives
                    // 1000 * 7 / 100 = 70 whole units, counted down by frameDelta. The remainder
                    // of nextInt() by 3 can be negative, which shortens the stop.
                    this.pitTime = FixedMath.div(FixedMath.fromWhole(1000L * (1L + FixedMath.toWhole(this.pitTimeBase) + RaceScene.random.nextInt() % 3)), FixedMath.fromWhole(100L));
                    this.targetSpeed = 0;
                    this.stepsTotal = 40;
                    this.stepCount = 0;
                    ++this.stopsDone;
                    // Twenty percent wider than Sector.step, spread evenly over the 40 slide
                    // steps.
                    this.stepSize = FixedMath.mul(Sector.step, FixedMath.parse("1.2")) / this.stepsTotal;
                }
                ++this.lap;
                // Laps 2 through laps + 1 close a timed lap: elapsed time minus paused time gives
                // the lap time. That time updates bestLap and totalTime, then the clock restarts.
                if (this.lap <= RaceController.laps + 1 && this.lap > 1) {
                    this.lapStartTime = System.currentTimeMillis() - this.lapStartTime - this.pausedTime;
                    this.pausedTime = 0;
                    if (this.bestLap > this.lapStartTime) {
                        this.bestLap = this.lapStartTime;
                    }
                    this.totalTime += this.lapStartTime;
                    this.lapStartTime = System.currentTimeMillis();
                }
                // A car passing the final lap while the player has not finished sets
                // race.race.timeBase, but only if it is still negative, so the first such car
                // fixes it.
                if (this.lap > RaceController.laps && RaceController.laps > world.player.lapsDone) {
                    if (race.race.timeBase < 0L) {
                        race.race.timeBase = this.totalTime;
                    }
                    if (race.mode != 20 && 40 != race.mode) {
                        if (race.mode == 30) {
                            this.world.player.finished = true;
                        }
                    } else {
                        race.raceFinished = true;
                    }
                }
            }
            activeSegment = this.world.segments[this.segmentIndex];
            advanced = true;
        }
        if (advanced) {
            // Moving the car between segment lists here, after the loop, means only the first and
            // last segments are touched even when several were crossed.
            previousSegment.removeCar(this.segmentPosition);
            this.segmentPosition = activeSegment.addCar(this.physics);
            ++ticksSinceRetire;
            // Retirement needs: the shared delay elapsed, room under maxRetired, this car more
            // than one segment behind the player, the player in the first three quarters of the
            // lap, and the car slowed for a corner. A random draw then decides.
            if (ticksSinceRetire > retireDelay && RaceScene.retiredCount < RaceScene.maxRetired && this.segmentIndex < this.world.player.trackIndex - 1 && this.world.player.trackIndex < (race.race.segments.length >> 1) + (race.race.segments.length >> 2)) {
                if (this.targetSpeed < this.maxSpeed) {
                    if (RaceScene.random.nextInt() % 10 >> 1 < 1) {
                        retireDelay = RaceScene.random.nextInt() % 50;
                        ticksSinceRetire = 0;
                        // A retired car returns at the top of update from then on, loses its
                        // sprite and stops colliding. The shared delay is re-drawn for the next
                        // retirement.
                        this.retired = true;
                        this.physics.sprite = null;
                        this.physics.noContact = true;
                        ++RaceScene.retiredCount;
                    }
                }
            }
        }
    }
}
