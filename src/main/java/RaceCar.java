/**
 * Moves one race car through each frame and places it on the track. updatePhysics advances the
 * timers and picks a speed mode. It then applies throttle or brake, tilts the model, integrates
 * and scales the displacement, resolves collisions, moves the model, counts laps and updates the
 * score. positionAlongSpline and placeOnTrackBackward walk spline 3 forward or backward from the
 * nearest point, then reset position, heading, sector, spline cursors and motion so the next
 * updatePhysics starts from rest. fixedPos holds the position shifted left by 4 relative to
 * posX/posZ, and positionHistory keeps the previous frame in slots 0-2 and the current frame in
 * slots 3-5.
 */
public final class RaceCar extends Car
{
  /**
   * Indexed directly with a spline-4 point index to pick an entry of sectors, so it needs an entry
   * for every point of that spline.
   */
  private static final int[] SECTOR_OF_POINT = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
    0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
    2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 
    2, 2, 2, 2, 2, 2, 4, 4, 4, 4, 4, 6, 6, 6, 
    6, 6, 6, 6, 6, 6, 6, 6, 6, 8, 8, 8, 8, 8, 
    8, 8, 0, 0, 0, 0, 0, 0 };
  /**
   * Amount of accumulated delta after which updateScore pays pendingScore into score.
   */
  private static final int SCORE_INTERVAL = FixedMath.fromInt(2);
  /**
   * Thresholds compared with race.getGap() in updateSpeedMode.
   */
  private static final int GAP_AHEAD = FixedMath.fromInt(50);
  private static final int GAP_BEHIND = FixedMath.fromInt(-50);
  /**
   * Subtracted from speedFactor when scaling displacement, unless aiMode is 1.
   */
  private static final int SPEED_PENALTY = FixedMath.fromInt(5);
  /**
   * Fixed-point points accumulated since the last payout; converted with FixedMath.toInt when
   * paid.
   */
  private int pendingScore;
  private int timeCounter;
  /**
   * Chosen every frame: 0, 1 or 2; only mode 1 skips SPEED_PENALTY in updatePhysics.
   */
  private int aiMode;

  public RaceCar(GameMidlet midlet, M3G3DManager manager, GameScreen gameScreen, RaceScreen raceScreen, int index)
  {
    super(midlet, manager, gameScreen, raceScreen, index);
    resetCounters();
    setActive(true);
  }

  public final void resetCounters()
  {
    this.pendingScore = 0;
    this.timeCounter = 0;
  }

  public final void restart()
  {
    // Base state is restored first, then the score accumulators are cleared so no partial payout
    // carries into the new run.
    super.restart();
    resetCounters();
  }

  public final void updatePhysics(int delta)
  {
    // scaledDelta feeds throttle, brake and integrate, while the raw delta drives the timers and
    // the speed division.
    int scaledDelta = FixedMath.toInt(FixedMath.mul(delta, 4096000));
    // The fixed position with its low 4 bits dropped is in posX units, so the difference after
    // integrate can be added straight to posX/posZ.
    int oldFixedX = this.fixedPos[0] >> 4;
    int oldFixedZ = this.fixedPos[1] >> 4;
    // Kept so that after a collision the displacement is recomputed from wherever checkCollision
    // leaves the car.
    int oldX = this.posX;
    int oldZ = this.posZ;
    this.lapTime += delta;
    this.framesSinceCollision += 1;
    // elapsedTime stops growing once it reaches MAX_ELAPSED_TIME; the last step may pass the cap
    // by up to one delta.
    if (this.elapsedTime < Car.MAX_ELAPSED_TIME)
      this.elapsedTime += delta;
    // In race mode 0, sub-mode 2 the car always runs in mode 1 with no penalty; otherwise the gap
    // decides.
    if ((this.race.mode == 0) && (this.race.subMode == 2))
      this.aiMode = 1;
    else
      updateSpeedMode();
    updateControls(delta);
    if ((!this.braking) && (!this.stalled))
      applyThrottle(scaledDelta, false);
    else
      applyBrake(scaledDelta);
    // A stalled car is braked twice per frame, once in the branch above and once here, and its
    // energy is floored at 0.
    if (this.stalled)
    {
      applyBrake(scaledDelta);
      if (this.energy < 0)
        this.energy = 0;
    }
    // Roll leans toward the steering side by ROLL_STEP per frame while below MAX_ROLL; with no
    // steering it steps back toward zero.
    if (this.steerDirection == 1)
    {
      if (this.roll < Car.MAX_ROLL)
        this.roll += Car.ROLL_STEP;
    }
    else if (this.steerDirection == -1)
    {
      if (this.roll > -Car.MAX_ROLL)
        this.roll -= Car.ROLL_STEP;
    }
    else if (this.roll != 0)
      if (this.roll < 0)
        this.roll += Car.ROLL_STEP;
      else
        this.roll -= Car.ROLL_STEP;
    this.manager.orientNode(this.modelId, this.roll, 0, 0, 4096);
    // Current-frame slots 3-5 move into 0-2 and trail 0-1 into 2-3 before integrate, so both keep
    // last frame and this frame.
    System.arraycopy(this.positionHistory, 3, this.positionHistory, 0, 3);
    this.trail[2] = this.trail[0];
    this.trail[3] = this.trail[1];
    // Saved before integrate so the heading of the previous frame remains available after
    // computeHeading replaces it.
    this.previousHeading = this.heading;
    integrate(scaledDelta);
    this.heading = computeHeading();
    this.deltaX = ((this.fixedPos[0] >> 4) - oldFixedX);
    this.deltaZ = ((this.fixedPos[1] >> 4) - oldFixedZ);
    // Example: with aiMode 1 the factor is speedFactor itself; in modes 0 and 2 it is speedFactor
    // minus 5 in fixed point.
    int penalty = this.aiMode == 1 ? 0 : SPEED_PENALTY;
    this.deltaX = FixedMath.mul(this.deltaX, this.speedFactor - penalty);
    this.deltaZ = FixedMath.mul(this.deltaZ, this.speedFactor - penalty);
    // Speed is the length of the scaled displacement divided by this frame's delta.
    this.speed = FixedMath.div(FixedMath.sqrt(FixedMath.square(this.deltaX) + FixedMath.square(this.deltaZ)), delta);
    this.posX += this.deltaX;
    this.posZ += this.deltaZ;
    this.positionHistory[3] = this.posX;
    this.positionHistory[4] = this.posY;
    this.positionHistory[5] = this.posZ;
    // On collision the fixed-point state is rebuilt from the corrected posX/posZ so the next
    // frame's oldFixedX/oldFixedZ match the real position.
    if (checkCollision())
    {
      caughtPlayer();
      this.framesSinceCollision = 0;
      this.deltaX = (this.posX - oldX);
      this.deltaZ = (this.posZ - oldZ);
      applyHeading(this.heading);
      this.fixedPos[0] = (this.posX << 4);
      this.fixedPos[1] = (this.posZ << 4);
      // lookAhead is set one direction step ahead, and both velocities equal direction so motion
      // resumes along the current heading.
      this.lookAhead[0] = (this.fixedPos[0] + 65536 * this.direction[0] / 256);
      this.lookAhead[1] = (this.fixedPos[1] + 65536 * this.direction[1] / 256);
      this.velocity[0] = this.direction[0];
      this.velocity[1] = this.direction[1];
      this.lastVelocity[0] = this.direction[0];
      this.lastVelocity[1] = this.direction[1];
      this.positionHistory[3] = this.posX;
      this.positionHistory[4] = this.posY;
      this.positionHistory[5] = this.posZ;
    }
    // The trail point sits behind the car centre by a lateral offset derived from the size of car
    // 0, rotated by heading angle 1.
    int lateral = FixedMath.div(this.manager.getCarSize(0)[2], 8192) - FixedMath.HALF;
    int offsetX = FixedMath.mul(lateral, FixedMath.sin(getHeadingAngle(1), true));
    int offsetZ = FixedMath.mul(lateral, FixedMath.cos(getHeadingAngle(1), true));
    this.trail[0] = (this.posX - offsetX);
    this.trail[1] = (this.posZ - offsetZ);
    if (hasHeightTrack())
      updateHeight();
    this.manager.translateNode(this.modelId, this.posX, this.posY, this.posZ);
    this.manager.orientNode(this.modelId, this.heading, 0, 4096, 0);
    // A lap counts only when checkpointLap equals lap, so one crossing adds a single lap; in mode
    // 0, sub-mode 2, reaching race.laps finishes the race.
    this.crossedLine = passedCheckpoint();
    if ((this.crossedLine) && (this.checkpointLap == this.lap))
    {
      this.lap += 1;
      if ((this.race.mode == 0) && (this.race.subMode == 2) && (this.lap >= this.race.laps))
        finishRace();
    }
    updateScore(delta);
    updateEffects();
    // lapTime is cleared after updateScore and updateEffects, so both still see the finished lap's
    // time on the crossing frame.
    if (this.crossedLine)
      this.lapTime = 0;
  }

  /**
   * Walks spline 3 forward from the point nearest (x, z), summing segment lengths until the rest
   * of distance fits in one segment, and places the car at that segment's end. Example: lengths
   * 10, 10, 10 and distance 25 give i = 10, then 20; 25 - 20 = 5 is not above 10, so the loop
   * stops at k = 2 and the car goes to point 3.
   */
  public final void positionAlongSpline(int distance, int x, int z)
  {
    int[] current = new int[2];
    int[] next = new int[2];
    int i = 0;
    int j = 1;
    // Clears the cached cursor so findNearestIndex does a full search from (x, z).
    this.splines[3].reset();
    int k = this.splines[3].findNearestIndex(x, z);
    // A distance of zero or less stops on the first pass, placing the car at the point after the
    // nearest one.
    while (j != 0)
    {
      this.splines[3].copyPoint(k, current);
      this.splines[3].copyPoint((k + 1) % this.splines[3].count, next);
      int dx = current[0] - next[0];
      int dz = current[1] - next[1];
      int length = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz));
      if (distance - i > length)
      {
        i += length;
        k = (k + 1) % this.splines[3].count;
      }
      else
      {
        j = 0;
      }
    }
    this.splines[3].copyPoint(k, current);
    this.splines[3].copyPoint((k + 1) % this.splines[3].count, next);
    setPosition(next[0], this.posY, next[1]);
    // With a height track the car is snapped to the nearest spline-4 point, with Y taken from
    // entry 1 of its sector.
    if (hasHeightTrack())
    {
      this.splines[4].reset();
      int heightIndex = this.splines[4].findNearestIndex(this.posX, this.posZ);
      this.splines[4].copyPoint(heightIndex, current);
      // Heading points toward the next spline-4 point, or toward the previous one with wraparound
      // when the race is reversed.
      if (this.race.reversed)
      {
        int prevIndex = heightIndex - 1;
        if (prevIndex < 0)
          prevIndex = this.splines[4].count - 1;
        this.splines[4].copyPoint(prevIndex, next);
      }
      else
      {
        this.splines[4].copyPoint((heightIndex + 1) % this.splines[4].count, next);
      }
      int angle = FixedMath.atan2(current[0] - next[0], next[1] - current[1]);
      setPosition(current[0], this.sectors[SECTOR_OF_POINT[heightIndex]][1], current[1]);
      this.heading = (-angle);
      if (this.race.reversed)
      {
        // Reversed races use the sector before the table's entry, wrapping from 0 to the last
        // sector, before enterSector runs.
        this.sectorIndex = (SECTOR_OF_POINT[heightIndex] - 1);
        if (this.sectorIndex < 0)
          this.sectorIndex = (this.sectors.length - 1);
      }
      else
      {
        this.sectorIndex = SECTOR_OF_POINT[heightIndex];
      }
      enterSector();
    }
    else
    {
      this.heading = (-FixedMath.atan2(current[0] - next[0], next[1] - current[1]));
    }
    // Cursors are re-seeded from the new position: nextPoint and nextGuidePoint are one past the
    // nearest point of splines 3 and 2.
    this.splines[3].reset();
    this.nextPoint = ((this.splines[3].findNearestIndex(this.posX, this.posZ) + 1) % this.splines[3].count);
    this.nextPointDistance = this.splines[3].distanceSquared(this.nextPoint, this.posX, this.posZ);
    this.splines[2].reset();
    this.nextGuidePoint = this.splines[2].findNearestIndex(this.posX, this.posZ);
    this.nextGuidePoint = ((this.nextGuidePoint + 1) % this.splines[2].count);
    applyHeading(this.heading);
    // All motion is zeroed and both history slots hold the same position, so the first frame after
    // placement shows no movement.
    this.acceleration = 0;
    this.pitch = 0;
    this.fixedPos[0] = (this.posX << 4);
    this.fixedPos[1] = (this.posZ << 4);
    this.lookAhead[0] = (this.fixedPos[0] + 65536 * this.direction[0] / 256);
    this.lookAhead[1] = (this.fixedPos[1] + 65536 * this.direction[1] / 256);
    this.velocity[0] = 0;
    this.velocity[1] = 0;
    this.lastVelocity[0] = 0;
    this.lastVelocity[1] = 0;
    this.drift = 0;
    this.energy = 2000;
    this.steerDirection = 0;
    this.splines[1].reset();
    this.splines[0].reset();
    this.positionHistory[3] = this.posX;
    this.positionHistory[4] = this.posY;
    this.positionHistory[5] = this.posZ;
    this.positionHistory[0] = this.posX;
    this.positionHistory[1] = this.posY;
    this.positionHistory[2] = this.posZ;
    this.manager.orientNode(this.modelId, this.pitch, -4096, 0, 0);
  }

  /**
   * Mirrors positionAlongSpline toward lower indices, with m the point before k, both wrapping to
   * count - 1. The car ends at m, the lower-index end of the segment where the distance runs out.
   */
  public final void placeOnTrackBackward(int distance, int x, int z)
  {
    int[] current = new int[2];
    int[] next = new int[2];
    int i = 0;
    int j = 1;
    this.splines[3].reset();
    int k = this.splines[3].findNearestIndex(x, z);
    int m = k - 1;
    if (m < 0)
      m = this.splines[3].count - 1;
    while (j != 0)
    {
      this.splines[3].copyPoint(k, current);
      this.splines[3].copyPoint(m, next);
      int dx = current[0] - next[0];
      int dz = current[1] - next[1];
      int length = FixedMath.sqrt(FixedMath.mul(dx, dx) + FixedMath.mul(dz, dz));
      if (distance - i > length)
      {
        i += length;
        k--;
        if (k < 0)
          k = this.splines[3].count - 1;
        m = k - 1;
        if (m < 0)
          m = this.splines[3].count - 1;
      }
      else
      {
        j = 0;
      }
    }
    // Heading here is from the vector between m (current) and k (next) when no height track
    // exists.
    this.splines[3].copyPoint(m, current);
    this.splines[3].copyPoint(k, next);
    setPosition(current[0], this.posY, current[1]);
    if (hasHeightTrack())
    {
      this.splines[4].reset();
      int heightIndex = this.splines[4].findNearestIndex(this.posX, this.posZ);
      this.splines[4].copyPoint(heightIndex, current);
      if (this.race.reversed)
      {
        int prevIndex = heightIndex - 1;
        if (prevIndex < 0)
          prevIndex = this.splines[4].count - 1;
        this.splines[4].copyPoint(prevIndex, next);
      }
      else
      {
        this.splines[4].copyPoint((heightIndex + 1) % this.splines[4].count, next);
      }
      int angle = FixedMath.atan2(current[0] - next[0], next[1] - current[1]);
      setPosition(current[0], this.sectors[SECTOR_OF_POINT[heightIndex]][1], current[1]);
      this.heading = (-angle);
      if (this.race.reversed)
      {
        this.sectorIndex = (SECTOR_OF_POINT[heightIndex] - 1);
        if (this.sectorIndex < 0)
          this.sectorIndex = (this.sectors.length - 1);
      }
      else
      {
        this.sectorIndex = SECTOR_OF_POINT[heightIndex];
      }
      enterSector();
    }
    else
    {
      this.heading = (-FixedMath.atan2(current[0] - next[0], next[1] - current[1]));
    }
    this.splines[3].reset();
    this.nextPoint = ((this.splines[3].findNearestIndex(this.posX, this.posZ) + 1) % this.splines[3].count);
    this.nextPointDistance = this.splines[3].distanceSquared(this.nextPoint, this.posX, this.posZ);
    this.splines[2].reset();
    this.nextGuidePoint = this.splines[2].findNearestIndex(this.posX, this.posZ);
    this.nextGuidePoint = ((this.nextGuidePoint + 1) % this.splines[2].count);
    applyHeading(this.heading);
    this.acceleration = 0;
    this.pitch = 0;
    this.fixedPos[0] = (this.posX << 4);
    this.fixedPos[1] = (this.posZ << 4);
    this.lookAhead[0] = (this.fixedPos[0] + 65536 * this.direction[0] / 256);
    this.lookAhead[1] = (this.fixedPos[1] + 65536 * this.direction[1] / 256);
    this.velocity[0] = 0;
    this.velocity[1] = 0;
    this.lastVelocity[0] = 0;
    this.lastVelocity[1] = 0;
    this.drift = 0;
    this.energy = 2000;
    this.steerDirection = 0;
    this.splines[1].reset();
    this.splines[0].reset();
    this.positionHistory[3] = this.posX;
    this.positionHistory[4] = this.posY;
    this.positionHistory[5] = this.posZ;
    this.positionHistory[0] = this.posX;
    this.positionHistory[1] = this.posY;
    this.positionHistory[2] = this.posZ;
    this.manager.orientNode(this.modelId, this.pitch, -4096, 0, 0);
  }

  /**
   * In race mode 0, sub-mode 2, delta times the level's SPEED_STAGES factor accumulates and is
   * paid once timeCounter exceeds SCORE_INTERVAL, then both reset; other modes use the base
   * scoring.
   */
  public final void updateScore(int delta)
  {
    if ((this.race.mode == 0) && (this.race.subMode == 2))
    {
      int stage = this.midlet.gameData.getSpeedStage(this.race.levelIndex);
      int points = FixedMath.mul(delta, GameConfig.SPEED_STAGES[stage]);
      this.pendingScore += points;
      this.timeCounter += delta;
      if (this.timeCounter > SCORE_INTERVAL)
      {
        this.score += FixedMath.toInt(this.pendingScore);
        this.pendingScore = 0;
        this.timeCounter = 0;
      }
    }
    else
    {
      super.updateScore(delta);
    }
  }

  /**
   * A gap above GAP_AHEAD gives mode 0; in mode 0, sub-mode 0 a gap below GAP_BEHIND gives mode 2;
   * anything else, including a gap equal to a threshold, gives mode 1.
   */
  private void updateSpeedMode()
  {
    int gap;
    if ((gap = this.race.getGap()) > GAP_AHEAD)
    {
      this.aiMode = 0;
    }
    else if ((this.race.mode == 0) && (this.race.subMode == 0) && (gap < GAP_BEHIND))
    {
      this.aiMode = 2;
    }
    else
    {
      this.aiMode = 1;
    }
  }
}
