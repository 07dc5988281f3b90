/**
 * A race car's driving: throttle, brake and reverse, steering, grip and
 * drift, nitro, the walls, contact with the other car, laps and score.
 * RaceCar runs the steps of a frame; positions are 20.12 fixed point world
 * units, angles fixed degrees (1474560 = 360), speeds units per second.
 */
public class Car
{
  public static final int MAX_ELAPSED_TIME = FixedMath.fromInt(5999);
  public static final int MAX_ROLL = FixedMath.fromInt(6);
  public static final int ROLL_STEP = FixedMath.fromInt(1);
  public static final int FULL_ENERGY = 2000;            // milliseconds of nitro
  public static final int DRIFT_ANGLE = FixedMath.fromInt(8);

  private static final int HALF_TURN = 737280;
  private static final int FULL_TURN = 1474560;
  // fixedPos moves 1/64 of the world distance; RaceCar scales it back by speedFactor
  private static final int SPEED_SCALE = 64;
  private static final int ENGINE_ACCEL = GameConfig.ENGINE_FORCE / 800;  // force / mass
  private static final int ENGINE_STEP = FixedMath.fromInt(2);   // top speed per engine level
  private static final int NITRO_SPEED = FixedMath.fromInt(12);
  private static final int BRAKE_DECEL = FixedMath.fromInt(25);
  private static final int COAST_DECEL = FixedMath.fromInt(3);
  private static final int DRAG_DECEL = FixedMath.fromInt(6);
  private static final int REVERSE_ACCEL = FixedMath.fromInt(6);
  private static final int REVERSE_MAX = FixedMath.fromInt(8);
  private static final int STEER_RATE = FixedMath.mul(GameConfig.STEER_FACTOR, FixedMath.fromInt(180));
  private static final int TURN_SPEED = FixedMath.fromInt(10);   // full steering from this speed
  private static final int GRIP = FixedMath.fromInt(60);         // sideways grip, units/s2
  private static final int DRIFT_GRIP = FixedMath.fromInt(35);
  private static final int FULL_GRIP = FixedMath.fromInt(1000);
  private static final int RADIAN = FixedMath.fromInt(57);        // degrees
  private static final int PI_OVER_180 = 71;
  private static final int BUMP_KEEP = FixedMath.HALF;
  private static final int WALL_SCRAPE = FixedMath.parseFixed("0.95");
  private static final int WALL_GAP = FixedMath.parseFixed("0.05");
  private static final int QUIET_FRAMES = 10;
  private static final int NORMAL_PACE = FixedMath.parseFixed("0.88");
  private static final int HARD_PACE = FixedMath.parseFixed("0.97");
  private static final int AI_LOOK = 3;                           // guide points
  private static final int AI_FULL_LOCK = FixedMath.fromInt(15);

  public GameMidlet midlet;
  public M3G3DManager manager;
  public RaceScreen race;
  private GameScreen gameScreen;

  public int modelId;
  public int sizeX;
  public int sizeZ;
  public int[] outline = new int[16];   // corners x, y, z, w for carsOverlap
  public TrackSpline[] splines = new TrackSpline[5];  // walls, guide, centre, height
  public int[][] sectors = new int[10][2];              // height track: first point, height
  public int sectorIndex;

  public int posX;
  public int posY;
  public int posZ;
  public int[] fixedPos = new int[2];
  public int[] lookAhead = new int[2];
  public int heading;
  public int previousHeading;
  public int[] direction = new int[2];      // sin, cos of the heading x 256
  public int[] velocity = new int[2];       // sin, cos of the course x 256
  public int[] lastVelocity = new int[2];
  public int[] positionHistory = new int[6];
  public int[] trail = new int[4];
  public int deltaX;
  public int deltaZ;
  public int speed;
  public int forwardSpeed;                  // signed, along the course
  public int topSpeed;
  public int speedFactor = FixedMath.fromInt(SPEED_SCALE);
  public int acceleration;
  public int pitch;
  public int roll;
  public int drift;
  public int energy;
  public boolean braking;
  public boolean stalled;
  public boolean nitroActive;
  public int steerDirection;

  public int lap;
  public int checkpointLap;
  public int lapTime;
  public int elapsedTime;
  public boolean crossedLine;
  public boolean finished;
  public int progress;                      // centre line points driven from the start line
  public int framesSinceCollision;
  public int score;
  public int nextPoint;
  public int nextPointDistance;
  public int nextGuidePoint;

  private boolean accelerating;
  private boolean drifting;
  private boolean nitroWasOn;
  private boolean contact;
  private int steerAmount;
  private int targetSpeed;
  private int course;
  private int frameTime;
  private int frameMillis;
  private int lastIndex = -1;
  private int lastSide;
  private int scoreFraction;
  private int[] segment = new int[6];
  private int[] hitResult = new int[10];

  public Car(GameMidlet midlet, M3G3DManager manager, GameScreen gameScreen, RaceScreen race, int index)
  {
    this.midlet = midlet;
    this.manager = manager;
    this.gameScreen = gameScreen;
    this.race = race;
    this.modelId = index;
    int[] size = manager.getCarSize(index);
    sizeX = size != null && size[0] > 0 ? size[0] : FixedMath.fromInt(2);
    sizeZ = size != null && size[2] > 0 ? size[2] : FixedMath.fromInt(4);
    String name = race.getTrackNumber() + "_1_";
    // the walls, moved in by half the car's width
    splines[0] = new TrackSpline(name + 2, 1);
    splines[0].moveBy(sizeX - FixedMath.parseFixed("0.25"));
    splines[1] = new TrackSpline(name + 3, 0);
    splines[1].moveBy(sizeX - FixedMath.parseFixed("0.25"));
    splines[2] = new TrackSpline(name + 1, 2);
    splines[3] = new TrackSpline(name + 0, 2);
    splines[4] = new TrackSpline(name + 4, 2);
    restart();
  }

  public void restart()
  {
    lap = 0;
    checkpointLap = -1;
    lapTime = 0;
    elapsedTime = 0;
    score = 0;
    scoreFraction = 0;
    topSpeed = 0;
    energy = FULL_ENERGY;
    finished = false;
    framesSinceCollision = QUIET_FRAMES + 1;
  }

  public final void setActive(boolean active)
  {
    stalled = !active;
  }

  public final void setPosition(int x, int y, int z)
  {
    posX = x;
    posY = y;
    posZ = z;
    manager.translateNode(modelId, x, y, z);
  }

  /**
   * Faces the other way: reversed races run the splines backwards
   */
  public final void turnAround()
  {
    heading = FixedMath.normalizeAngle(heading + HALF_TURN);
    applyHeading(heading);
    manager.orientNode(modelId, heading, 0, 4096, 0);
  }

  public final void release()
  {
    for (int i = 0; i < splines.length; i++)
      splines[i].release();
  }

  /**
   * The player drives with the keys, the rival steers for its guide line
   */
  public final void updateControls(int delta)
  {
    accelerating = false;
    braking = false;
    nitroActive = false;
    steerAmount = 0;
    if (!stalled && modelId == 0)
    {
      int keys = gameScreen.keyState;
      boolean up = (keys & 1) != 0;
      boolean down = (keys & 2) != 0;
      nitroActive = (keys & 16) != 0 && energy > 0;
      // nitro drives on by itself
      accelerating = (midlet.invertY ? down : up) || nitroActive;
      braking = midlet.invertY ? up : down;
      if ((keys & 8) != 0)
        steerAmount = 4096;
      else if ((keys & 4) != 0)
        steerAmount = -4096;
    }
    else if (!stalled)
    {
      driveGuideLine();
    }
    steerDirection = steerAmount > 0 ? 1 : steerAmount < 0 ? -1 : 0;
  }

  // the rival aims a few points ahead on its guide line and slows for the bends
  private void driveGuideLine()
  {
    TrackSpline guide = splines[2];
    int n = guide.count;
    int step = race.reversed ? n - 1 : 1;
    int index = guide.findNearestIndex(posX, posZ);
    int a = (index + AI_LOOK * step) % n;
    int b = (index + 2 * AI_LOOK * step) % n;
    int c = (index + 3 * AI_LOOK * step) % n;
    nextGuidePoint = a;
    int aim = FixedMath.atan2(guide.getX(a) - posX, guide.getY(a) - posZ);
    steerAmount = -FixedMath.div(wrap(aim - heading), AI_FULL_LOCK);
    if (steerAmount > 4096)
      steerAmount = 4096;
    else if (steerAmount < -4096)
      steerAmount = -4096;
    // the bend ahead: the fastest speed its radius allows with this grip
    int dx = guide.getX(b) - guide.getX(a);
    int dz = guide.getY(b) - guide.getY(a);
    int bend = Math.abs(wrap(FixedMath.atan2(guide.getX(c) - guide.getX(b), guide.getY(c) - guide.getY(b)) - FixedMath.atan2(dx, dz)));
    int fastest = maxSpeed();
    int limit = FixedMath.square(fastest);
    if (bend > FixedMath.fromInt(1))
      limit = Math.min(limit, FixedMath.div(FixedMath.mul(grip(), FixedMath.sqrt(FixedMath.square(dx) + FixedMath.square(dz))), FixedMath.mul(bend, PI_OVER_180)));
    int now = FixedMath.square(forwardSpeed);
    accelerating = now < limit;
    braking = now > limit + limit / 5;
  }

  /**
   * Engine or rolling: sets the speed the car heads for and how fast
   */
  public final void applyThrottle(int millis, boolean full)
  {
    int top = maxSpeed();
    if (accelerating || full)
    {
      targetSpeed = top;
      acceleration = forwardSpeed < top ? (nitroActive ? 2 * ENGINE_ACCEL : ENGINE_ACCEL) : -DRAG_DECEL;
    }
    else
    {
      targetSpeed = 0;
      acceleration = forwardSpeed > 0 ? -COAST_DECEL : COAST_DECEL;
    }
  }

  /**
   * Brakes to a stop, then reverses (a stalled car only stops)
   */
  public final void applyBrake(int millis)
  {
    if (forwardSpeed > 0 || stalled)
    {
      targetSpeed = 0;
      acceleration = forwardSpeed > 0 ? -BRAKE_DECEL : BRAKE_DECEL;
    }
    else
    {
      targetSpeed = -REVERSE_MAX;
      acceleration = -REVERSE_ACCEL;
    }
  }

  /**
   * Speeds up or slows down, lets the course follow the heading as far as
   * the grip allows (the rest is drift) and moves along the course
   */
  public final void integrate(int millis)
  {
    frameMillis = millis;
    frameTime = millis * 4096 / 1000;
    int step = FixedMath.mul(Math.abs(acceleration), frameTime);
    if (forwardSpeed < targetSpeed)
      forwardSpeed = Math.min(forwardSpeed + step, targetSpeed);
    else
      forwardSpeed = Math.max(forwardSpeed - step, targetSpeed);
    applyHeading(heading);
    // RaceCar lines the course up with the heading after a collision
    if ((velocity[0] == direction[0] && velocity[1] == direction[1]) || (velocity[0] == 0 && velocity[1] == 0))
      course = heading;
    int moving = Math.abs(forwardSpeed);
    int slip = wrap(heading - course);
    if (moving < 4096)
    {
      course = heading;
    }
    else
    {
      int turn = FixedMath.div(FixedMath.mul(FixedMath.mul(grip(), RADIAN), frameTime), moving);
      if (Math.abs(slip) <= turn)
        course = heading;
      else
        course = FixedMath.normalizeAngle(course + (slip > 0 ? turn : -turn));
      // a sliding car scrubs off speed
      forwardSpeed -= FixedMath.mul(FixedMath.mul(forwardSpeed, Math.abs(FixedMath.sin(wrap(heading - course), true))), frameTime);
    }
    drift = Math.abs(wrap(heading - course));
    lastVelocity[0] = velocity[0];
    lastVelocity[1] = velocity[1];
    velocity[0] = FixedMath.sin(course, true) >> 4;
    velocity[1] = FixedMath.cos(course, true) >> 4;
    int distance = FixedMath.mul(forwardSpeed, frameTime);
    fixedPos[0] += distance * velocity[0] / 256 * 16 / SPEED_SCALE;
    fixedPos[1] += distance * velocity[1] / 256 * 16 / SPEED_SCALE;
    lookAhead[0] = fixedPos[0] + 65536 * direction[0] / 256;
    lookAhead[1] = fixedPos[1] + 65536 * direction[1] / 256;
  }

  /**
   * The heading after this frame's steering: turning needs speed, and
   * turns the other way when reversing
   */
  public final int computeHeading()
  {
    int moving = Math.min(Math.abs(forwardSpeed), TURN_SPEED);
    int rate = FixedMath.mul(FixedMath.mul(STEER_RATE, steerAmount), FixedMath.div(moving, TURN_SPEED));
    int yaw = FixedMath.mul(rate, frameTime);
    return FixedMath.normalizeAngle(forwardSpeed < 0 ? heading + yaw : heading - yaw);
  }

  public final void applyHeading(int angle)
  {
    direction[0] = FixedMath.sin(angle, true) >> 4;
    direction[1] = FixedMath.cos(angle, true) >> 4;
  }

  /**
   * 0 the course the car moves on, 1 the way its body faces
   */
  public final int getHeadingAngle(int part)
  {
    return part == 0 ? course : heading;
  }

  /**
   * Walls: a glancing hit slides on along the wall, a straight one stops the
   * car. The other car: the one that runs into it is held back and slowed.
   */
  public final boolean checkCollision()
  {
    boolean hit = false;
    contact = false;
    segment[0] = positionHistory[0];
    segment[2] = positionHistory[2];
    segment[3] = posX;
    segment[5] = posZ;
    int moveX = posX - segment[0];
    int moveZ = posZ - segment[2];
    // slide along the wall that was hit, then along the next one in a bend,
    // always a little away from it (hitResult[6]: the wall's inward normal)
    for (int tries = 0; hitsWall(); tries++)
    {
      hit = true;
      int awayX = FixedMath.mul(WALL_GAP, FixedMath.sin(hitResult[6], true));
      int awayZ = FixedMath.mul(WALL_GAP, FixedMath.cos(hitResult[6], true));
      if (tries == 2)
      {
        posX = segment[0] + awayX;
        posZ = segment[2] + awayZ;
        forwardSpeed = 0;
        break;
      }
      int wall = hitResult[7];
      int along = FixedMath.cos(heading - wall, true);
      if (along < 0)
      {
        wall = FixedMath.normalizeAngle(wall + HALF_TURN);
        along = -along;
      }
      int sin = FixedMath.sin(wall, true);
      int cos = FixedMath.cos(wall, true);
      int slide = FixedMath.mul(moveX, sin) + FixedMath.mul(moveZ, cos);
      posX = segment[0] + FixedMath.mul(slide, sin) + awayX;
      posZ = segment[2] + FixedMath.mul(slide, cos) + awayZ;
      if (along > FixedMath.POINT_SEVEN)
      {
        heading = wall;
        forwardSpeed = FixedMath.mul(forwardSpeed, FixedMath.mul(along, WALL_SCRAPE));
      }
      else
      {
        forwardSpeed = 0;
      }
      segment[3] = posX;
      segment[5] = posZ;
    }
    Car other = modelId == 0 ? (Car) race.rival : (Car) race.player;
    if (other != null && other != this)
    {
      buildOutline(other);
      int before = FixedMath.square(segment[0] - other.posX) + FixedMath.square(segment[2] - other.posZ);
      int after = FixedMath.square(posX - other.posX) + FixedMath.square(posZ - other.posZ);
      if (after < before && manager.carsOverlap(this, other))
      {
        posX = segment[0];
        posZ = segment[2];
        forwardSpeed = FixedMath.mul(forwardSpeed, BUMP_KEEP);
        contact = true;
        hit = true;
      }
    }
    return hit;
  }

  // the segment from the old to the new position against both walls
  private boolean hitsWall()
  {
    for (int i = 0; i < 2; i++)
    {
      splines[i].findNearestIndex(segment[3], segment[5]);
      if (splines[i].locateIntersection(segment, true, hitResult, GameConfig.WALL_SEARCH_SEGMENTS[race.trackId]))
        return true;
    }
    return false;
  }

  // this car's corners at its new place, in the other car's frame; carsOverlap
  // adds the offset between the two nodes (translated, not turned) as they stand
  private void buildOutline(Car other)
  {
    int sh = FixedMath.sin(heading, true);
    int ch = FixedMath.cos(heading, true);
    int so = FixedMath.sin(other.heading, true);
    int co = FixedMath.cos(other.heading, true);
    for (int i = 0; i < 4; i++)
    {
      int x = (i == 0 || i == 3) ? -sizeX / 2 : sizeX / 2;
      int z = i < 2 ? sizeZ / 2 : -sizeZ / 2;
      int wx = FixedMath.mul(x, ch) + FixedMath.mul(z, sh) + posX - other.posX;
      int wz = FixedMath.mul(z, ch) - FixedMath.mul(x, sh) + posZ - other.posZ;
      outline[i * 4] = FixedMath.mul(wx, co) - FixedMath.mul(wz, so) - (segment[0] - other.posX);
      outline[i * 4 + 1] = 0;
      outline[i * 4 + 2] = FixedMath.mul(wx, so) + FixedMath.mul(wz, co) - (segment[2] - other.posZ);
      outline[i * 4 + 3] = 4096;
    }
  }

  /**
   * A knock: the impact sound and the phone's vibration, for the player's
   * car and for the rival running into him
   */
  public final void caughtPlayer()
  {
    if (framesSinceCollision > QUIET_FRAMES && (modelId == 0 || contact))
    {
      midlet.playSound(7);
      midlet.vibrate();
    }
  }

  public final boolean hasHeightTrack()
  {
    return splines[4] != null && splines[4].count > 0;
  }

  public final void updateHeight()
  {
    int index = splines[4].findNearestIndex(posX, posZ);
    int sector = sectors.length - 1;
    while (sector > 0 && sectors[sector][0] > index)
      sector--;
    if (sector != sectorIndex)
    {
      sectorIndex = sector;
      enterSector();
    }
  }

  public final void enterSector()
  {
    posY = sectors[sectorIndex][1];
  }

  /**
   * True when the car crosses the start line (through point 0 of the centre
   * line) going the race's way; also follows the car's progress
   */
  public final boolean passedCheckpoint()
  {
    TrackSpline centre = splines[3];
    int n = centre.count;
    int index = centre.findNearestIndex(posX, posZ);
    int way = race.reversed ? -1 : 1;
    if (lastIndex < 0)
    {
      progress = (index > n / 2 ? index - n : index) * way;
      lastIndex = index;
    }
    int moved = index - lastIndex;
    moved -= (moved > n / 2) ? n : (moved < -n / 2) ? -n : 0;
    progress += moved * way;
    lastIndex = index;
    nextPoint = (index + 1) % n;
    nextPointDistance = centre.distanceSquared(nextPoint, posX, posZ);
    if (index >= n / 4 && index < 3 * n / 4)
      checkpointLap = lap;
    int side = FixedMath.mul(posX - centre.getX(0), centre.getX(1) - centre.getX(n - 1)) + FixedMath.mul(posZ - centre.getY(0), centre.getY(1) - centre.getY(n - 1));
    boolean crossed = (index < n / 8 || index > n - n / 8) && (way > 0 ? lastSide < 0 && side >= 0 : lastSide > 0 && side <= 0);
    lastSide = side;
    return crossed;
  }

  public final void finishRace()
  {
    finished = true;
  }

  /**
   * A point for each unit driven, twice while drifting
   */
  public void updateScore(int delta)
  {
    scoreFraction += FixedMath.mul(speed, delta) * (drifting ? 2 : 1);
    score += FixedMath.toInt(scoreFraction);
    scoreFraction &= 4095;
  }

  /**
   * Nitro spends energy and drifting earns it back; sounds; the roll while
   * steering only with the tilt cheat; the top speed reached
   */
  public final void updateEffects()
  {
    boolean wasDrifting = drifting;
    drifting = drift > DRIFT_ANGLE && Math.abs(forwardSpeed) > FixedMath.fromInt(5);
    if (nitroActive && !nitroWasOn)
      midlet.playSound(2);
    nitroWasOn = nitroActive;
    if (nitroActive)
    {
      energy = Math.max(0, energy - frameMillis);
    }
    else if (drifting)
    {
      energy = Math.min(FULL_ENERGY, energy + frameMillis / 2);
    }
    if (drifting && !wasDrifting && modelId == 0)
      midlet.playSound(4);
    if (!midlet.tiltControl && roll != 0)
    {
      roll = 0;
      manager.orientNode(modelId, 0, 0, 0, 4096);
    }
    if (!stalled && speed > topSpeed)
      topSpeed = speed;
  }

  public final boolean isDrifting()
  {
    return drifting;
  }

  private int maxSpeed()
  {
    int top = GameConfig.TRACK_VMAX[race.trackId];
    if (modelId != 0)
      return FixedMath.mul(top, midlet.skillLevel >= 3 ? HARD_PACE : NORMAL_PACE);
    if (midlet.selectedCar == 0)
      top += ENGINE_STEP * PuzzleScreen.getChoice(midlet.gameData.partState, 0);
    return nitroActive ? top + NITRO_SPEED : top;
  }

  private int grip()
  {
    if (GameConfig.TRACTION_FLAGS[race.trackId])
      return FULL_GRIP;
    return GameConfig.DRIFT_FLAGS[race.trackId] ? DRIFT_GRIP : GRIP;
  }

  // an angle difference in -180..180 degrees
  private static int wrap(int angle)
  {
    angle %= FULL_TURN;
    if (angle > HALF_TURN)
      angle -= FULL_TURN;
    else if (angle <= -HALF_TURN)
      angle += FULL_TURN;
    return angle;
  }
}
