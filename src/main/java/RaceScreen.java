/*
 * Runs one race from setup to results. The constructor reads the slot's settings from GameData,
 * loads the scene, builds the player, an optional rival and a camera, places them on the grid and
 * measures the mean spacing of centre-line points. updateFrame is called each frame with a
 * fixed-point delta: it updates cars and camera, then moves phase from INTRO through COUNTDOWN to
 * RACING. endRace sets OVER, records the result and opens the results menu. paint draws the scene
 * and HUD from the same fields, and release frees everything behind a flag so a second call does
 * nothing
 */
import javax.microedition.lcdui.Graphics;

/**
 * The race scene: creates the cars and the camera, runs the intro, the
 * countdown and the race, draws the HUD and ends the race with its results
 */
public final class RaceScreen implements GameScreen2
{
  public static final int INTRO = 0;
  public static final int COUNTDOWN = 1;
  public static final int RACING = 2;
  public static final int OVER = 3;
  /**
   * Phase times are fixed-point and share the unit of delta, since delta is added to them and
   * compared with ONE_SECOND
   */
  private static final int ONE_SECOND = FixedMath.fromInt(1);
  private static final int GRID_GAP = FixedMath.fromInt(6);      // start line to each car
  private static final int TARGET_RADIUS_SQUARED = FixedMath.fromInt(36); // 6 units
  private static final int TARGET_POINTS = 100;
  /**
   * Training targets toggle each time this much time builds up in blinkTime
   */
  private static final int BLINK_TIME = FixedMath.parseFixed("0.25");

  public int mode;
  public int subMode;
  public int laps;
  public int levelIndex;
  public boolean reversed;
  public int trackId;
  public RaceCar player;
  public RaceCar rival;
  public Car2 camera;
  /**
   * Fixed-point time since GO; in fastMode only half of each delta is added
   */
  public int raceTime;
  /**
   * One of INTRO, COUNTDOWN, RACING, OVER; OVER also makes isDone true
   */
  public int phase;

  private GameMidlet midlet;
  private GameScreen gameScreen;
  private M3G3DManager manager;
  /**
   * running is cleared by pause and release; released makes updateFrame, paint and release do
   * nothing
   */
  private boolean running;
  private boolean released;
  /**
   * Time spent in the current phase; the countdown subtracts whole seconds and keeps the rest
   */
  private int phaseTime;
  /**
   * Number shown during COUNTDOWN, starting at 3
   */
  private int countdown;
  private int pointLength;        // mean distance between centre line points
  private int rivalPosition;      // the rival's place once he is through, else 0
  /**
   * Highest player lap seen so far, so each new lap is handled once
   */
  private int lastLap;
  /**
   * -1 matches no section, so the first frame always sets section visibility
   */
  private int section = -1;
  /**
   * One bitmask per track section; bit i shows scene section i while the player is in that section
   */
  private int[] sectionMasks;
  /**
   * Null outside training races; isLocked and getPosition use null to tell the race kinds apart
   */
  private TrackSpline targets;
  private boolean[] targetHit;
  private int targetsHit;
  private int blinkTime;

  public RaceScreen(GameMidlet midlet, GameScreen gameScreen, M3G3DManager manager)
  {
    this.midlet = midlet;
    this.gameScreen = gameScreen;
    this.manager = manager;
    GameData data = midlet.gameData;
    levelIndex = midlet.slot;
    mode = data.getSlotMode(levelIndex);
    subMode = data.getRaceKind(levelIndex);
    laps = data.getLaps(levelIndex);
    reversed = data.isReversed(levelIndex);
    trackId = data.getTrack(levelIndex);
    midlet.selectedTrack = trackId;
    manager.loadScene(1, 0, 0, gameScreen.getWidth(), gameScreen.getHeight(), 0);
    manager.applyTrackBackground(trackId);
    gameScreen.setRaceKeys(true);
    player = new RaceCar(midlet, manager, gameScreen, this, 0);
    if (data.getRivalCount(levelIndex) > 0)
      rival = new RaceCar(midlet, manager, gameScreen, this, 1);
    camera = new Car2(midlet, manager, this, -1);

    // the rival starts just past the line, the player just before it
    TrackSpline centre = player.splines[3];
    // The spline's Y coordinate is used as world Z, so the track lies in the X-Z plane
    int startX = centre.getX(0);
    int startZ = centre.getY(0);
    // Reversed races swap the two placements and turn both cars, so the grid rule still holds for
    // the opposite direction of travel
    if (reversed)
    {
      player.positionAlongSpline(GRID_GAP, startX, startZ);
      player.turnAround();
      if (rival != null)
      {
        rival.placeOnTrackBackward(GRID_GAP, startX, startZ);
        rival.turnAround();
      }
    }
    else
    {
      player.placeOnTrackBackward(GRID_GAP, startX, startZ);
      if (rival != null)
        rival.positionAlongSpline(GRID_GAP, startX, startZ);
    }
    // Sums the distance from each point to the next; the modulo joins the last point to the first,
    // so the closed loop is measured in full. Four points 10 units apart give 40, and 40 / 4 = 10
    for (int i = 0; i < centre.count; i++)
      pointLength += FixedMath.sqrt(centre.distanceSquared(i, centre.getX((i + 1) % centre.count), centre.getY((i + 1) % centre.count)));
    pointLength /= centre.count;

    // Masks apply only when the clamped track has a non-empty entry; otherwise sectionMasks stays
    // null and updateCars never changes section visibility
    int maskTrack = manager.clampTrack(trackId);
    if (maskTrack < GameConfig.COLLISION_MASKS.length && GameConfig.COLLISION_MASKS[maskTrack].length > 0)
      sectionMasks = GameConfig.COLLISION_MASKS[maskTrack];
    if (data.hasTraining(levelIndex))
    {
      // Both numbers in the file name are 1-based: trackId 0 at training stage 0 gives
      // "1_training_1"
      targets = new TrackSpline(getTrackNumber() + "_training_" + (data.getTrainingStage(levelIndex) + 1), 14);
      targetHit = new boolean[targets.count];
    }
    // Cars stay inactive through intro and countdown and are switched on at GO
    setCarsActive(false);
    camera.setState(0);
    phase = INTRO;
    running = true;
  }

  public final int getTrackNumber()
  {
    return trackId + 1;
  }

  /**
   * Training races hold the chase view
   */
  public final boolean isLocked()
  {
    return targets != null;
  }

  /**
   * How far the rival leads the player along the track, fixed point
   */
  public final int getGap()
  {
    if (rival == null)
      return 0;
    // Multiplying the progress difference by the mean point spacing turns it into a distance. A
    // difference of 3 with spacing 10 gives 30. Positive means the rival leads
    return (rival.progress - player.progress) * pointLength;
  }

  public final void updateFrame(int delta)
  {
    // Paused or released frames advance no time at all
    if (!running || released)
      return;
    // These keys abandon the race: phase becomes OVER for isDone, but endRace is not run, so
    // nothing is recorded
    if (gameScreen.isJustPressed(4096) || gameScreen.isJustPressed(8192))
    {
      phase = OVER;
      midlet.showMenu().openCareerMenu();
      return;
    }
    // Cars and camera update in every phase; the camera's result is read only in INTRO, where true
    // ends the intro
    phaseTime += delta;
    updateCars(delta);
    boolean introDone = camera.update(player.posX, player.posY, player.posZ, player.heading, player.roll, delta, 0, false);
    switch (phase)
    {
      case INTRO:
        if (introDone)
        {
          camera.setState(2);
          phase = COUNTDOWN;
          countdown = 3;
          phaseTime = 0;
          midlet.playSound(1);
        }
        break;

      case COUNTDOWN:
        // Subtracting ONE_SECOND instead of zeroing keeps the overshoot, so ticks stay a second
        // apart on average
        if (phaseTime >= ONE_SECOND)
        {
          phaseTime -= ONE_SECOND;
          // From 3 the ticks play sound 1 at 2, sound 3 at 1, then sound 5 at 0, where the race
          // starts
          if (--countdown > 0)
          {
            midlet.playSound(countdown == 1 ? 3 : 1);
          }
          else
          {
            midlet.playSound(5);
            // Cars are restarted before they are activated, so none moves before GO
            player.restart();
            if (rival != null)
              rival.restart();
            setCarsActive(true);
            phase = RACING;
            raceTime = 0;
          }
        }
        break;

      case RACING:
        raceTime += midlet.fastMode ? delta / 2 : delta;
        updateRace(delta);
        break;
    }
    // After OVER the menu has taken over, so the scene is not repainted
    if (phase != OVER)
    {
      gameScreen.repaint();
      gameScreen.serviceRepaints();
    }
  }

  // the cars, the camera keys and the effects that follow them
  private void updateCars(int delta)
  {
    player.updatePhysics(delta);
    if (rival != null)
      rival.updatePhysics(delta);
    // Close view is fixed in training races and during the intro; the flip lasts only while key 64
    // is held
    if (gameScreen.isJustPressed(32) && !isLocked() && phase != INTRO)
      camera.toggleCloseView();
    camera.flipped = gameScreen.isHeld(64) && phase != INTRO;
    // Index 0 is the player and 1 the rival; the index also picks the car's flame slot
    for (int i = 0; i < 2; i++)
    {
      Car car = i == 0 ? player : rival;
      if (car == null)
        continue;
      // The skid runs between the trail points (trail[2], trail[3]) and (trail[0], trail[1]) at
      // the car's height
      if (car.isDrifting())
        manager.addSkidMark(car.trail[2], car.posY, car.trail[3], car.trail[0], car.posY, car.trail[1], 0);
      manager.setFlameVisible(i, car.nitroActive);
      if (car.nitroActive)
        manager.toggleFlame(i);
    }
    manager.applyBoost(player.nitroActive);
    if (sectionMasks != null)
    {
      // Takes the point before nextPoint, wrapping, and scales it to a section. With 100 points
      // and 4 masks, nextPoint 0 gives point 99 and 99 * 4 / 100 = 3; adding count first keeps
      // nextPoint 0 from giving -1
      int current = (player.nextPoint + player.splines[3].count - 1) % player.splines[3].count * sectionMasks.length / player.splines[3].count;
      // Visibility is only recomputed when the player crosses into another section
      if (current != section)
      {
        section = current;
        for (int i = 0; i < sectionMasks.length; i++)
          manager.setSectionVisible(i, (sectionMasks[section] & (1 << i)) != 0);
      }
    }
  }

  // laps, training targets and the end of the race
  private void updateRace(int delta)
  {
    // The lap sound is skipped for the final lap, which ends the race instead
    if (player.lap > lastLap)
    {
      lastLap = player.lap;
      if (lastLap < laps)
        midlet.playSound(6);
    }
    // Once the rival has done all laps he is stopped and rivalPosition stays 1, so getPosition
    // ranks the player second from then on
    if (rival != null && rivalPosition == 0 && rival.lap >= laps)
    {
      rivalPosition = 1;
      rival.setActive(false);
    }
    if (targets != null)
    {
      blinkTime += delta;
      if (blinkTime >= BLINK_TIME)
      {
        blinkTime -= BLINK_TIME;
        manager.toggleTrainingTargets();
      }
      for (int i = 0; i < targets.count; i++)
      {
        // Squared distances avoid a square root; targetHit makes each target score its 100 points
        // once
        if (!targetHit[i] && targets.distanceSquared(i, player.posX, player.posZ) < TARGET_RADIUS_SQUARED)
        {
          targetHit[i] = true;
          targetsHit++;
          player.score += TARGET_POINTS;
          midlet.playSound(6);
        }
      }
    }
    if (player.finished || player.lap >= laps)
      endRace();
  }

  private void endRace()
  {
    phase = OVER;
    GameData data = midlet.gameData;
    // Position, score and top speed are taken before recordRace, which returns the reward shown by
    // the menu
    int position = getPosition();
    int score = player.score;
    int reward = data.recordRace(levelIndex, raceTime, position, score, player.topSpeed);
    if (midlet.autoSave)
      midlet.saveProgress();
    midlet.showMenu().startRace(levelIndex, raceTime, reward, score, data.isCareer(levelIndex) ? 7 : trackId, position, data.showHints);
  }

  /**
   * 1 or 2: behind a rival who is through or ahead; in a training race 2
   * until every target is driven through
   */
  public final int getPosition()
  {
    if (targets != null)
      return targetsHit == targets.count ? 1 : 2;
    if (rival == null)
      return 1;
    return rivalPosition > 0 || getGap() > 0 ? 2 : 1;
  }

  private void setCarsActive(boolean active)
  {
    player.setActive(active);
    if (rival != null)
      rival.setActive(active);
  }

  public final void paint(Graphics g)
  {
    if (released)
      return;
    manager.paint(g);
    int w = gameScreen.getWidth();
    int h = gameScreen.getHeight();
    int line = Res.fontHeight();
    // The countdown number shows before GO, the GO text for the first second of racing
    if (phase == COUNTDOWN)
      Res.drawText(g, Integer.toString(countdown), w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    else if (phase == RACING && raceTime < ONE_SECOND)
      Res.drawText(g, Res.getString(Res.STR_HUD_GO), w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
    if (!midlet.showHud || phase == INTRO)
      return;
    // The lap is shown 1-based and capped at laps, so the last frame does not show laps + 1
    Res.drawText(g, Res.getString(Res.STR_HUD_LAP) + " " + Math.min(player.lap + 1, laps) + "/" + laps, 2, 2, Graphics.TOP | Graphics.LEFT);
    Res.drawText(g, Res.getString(Res.STR_HUD_TIME) + " " + Res.formatTime(raceTime), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
    if (rival != null)
      Res.drawText(g, Res.getString(Res.STR_HUD_POSITION) + " " + getPosition() + "/2", 2, 2 + line, Graphics.TOP | Graphics.LEFT);
    int factor = midlet.useKmh ? Res.KMH_FACTOR : Res.MPH_FACTOR;
    String unit = Res.getString(midlet.useKmh ? Res.STR_HUD_KMH : Res.STR_HUD_MPH);
    Res.drawText(g, FixedMath.toInt(FixedMath.mul(player.speed, factor)) + " " + unit, w - 2, h - 2 - line, Graphics.TOP | Graphics.RIGHT);
    Res.drawText(g, Res.getString(Res.STR_HUD_NITRO), 2, h - 2 - line, Graphics.TOP | Graphics.LEFT);
    int barX = 4 + Res.wrapWidth(Res.getString(Res.STR_HUD_NITRO));
    int barW = w / 4;
    g.setColor(0x000000);
    g.drawRect(barX, h - 2 - line + 2, barW, line - 5);
    g.setColor(0x33CCFF);
    // The fill scales with energy: with barW 41 and half of FULL_ENERGY it is 40 / 2 = 20 pixels
    // wide
    g.fillRect(barX + 1, h - 2 - line + 3, (barW - 1) * player.energy / Car.FULL_ENERGY, line - 6);
  }

  public final void release()
  {
    // The guard makes a second release do nothing, so scene and cars are freed once
    if (released)
      return;
    released = true;
    running = false;
    manager.unloadScene(1);
    camera.release();
    player.release();
    if (rival != null)
      rival.release();
    if (targets != null)
      targets.release();
  }

  /**
   * Only stops updateFrame; paint still draws the frozen scene
   */
  public final void pause()
  {
    running = false;
  }

  public final void resume()
  {
    running = true;
  }

  public final boolean isDone()
  {
    return phase == OVER;
  }
}
