/*
 * Drives whole races headless through the game's key and frame entry points, then checks the car,
 * camera, race state and stored progress. Each test calls start to boot the game, reset progress,
 * clear the cheat flags, open a race and step frames until the race is RACING. It then feeds keys
 * with run, which presses a key, steps frames and releases it. Helpers move or turn cars directly
 * to skip long drives, and camera reads the active camera's transform.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

import org.junit.Assert;
import org.junit.Test;

/** Races run headless as the program runs them, keys fed through GameScreen. */
public class RaceTest extends GameDriver {
    /**
     * Digit and symbol keys are passed as their character codes, so UP is 50.
     */
    private static final int UP = '2', DOWN = '8', LEFT = '4', NITRO = '5', BEHIND = '*', VIEW = '#', SOFT = -6;
    /**
     * TIME_ATTACK is the race id twelve past GameData.SINGLE_FIRST.
     */
    private static final int CAREER_FIRST = 0, TIME_ATTACK = GameData.SINGLE_FIRST + 3 * 4;

    /**
     * Set by start and read by every test afterwards.
     */
    private RaceScreen race;

    // builds the game as GameMidlet does, opens a race and runs it to the start
    private void start(int raceId) throws Exception {
        boot();
        // Progress and all four flags are reset so no test depends on what an earlier one left
        // behind.
        midlet.gameData.resetProgress();
        midlet.soundOn = true;
        midlet.fastMode = midlet.invertY = midlet.autoSave = midlet.tiltControl = false;
        midlet.showScreen(raceId, false);
        // The cast fails the test if showScreen opened something other than a race.
        race = (RaceScreen) get(midlet, "currentScene");
        while (race.phase != RaceScreen.RACING) run(0, 1); // intro and countdown
    }

    /**
     * Presses once, steps up to frames updates, then releases and steps one more so the release is
     * handled: run(UP, 25) makes 26 updates.
     */
    private void run(int key, int frames) throws Exception {
        if (key != 0) screen.keyPressed(key);
        Object scene = get(midlet, "currentScene");
        // Stops early when the scene changes, such as when the results page opens, so no frames
        // run on the new scene.
        for (int i = 0; i < frames && get(midlet, "currentScene") == scene; i++) screen.update(DELTA);
        if (key != 0) {
            screen.keyReleased(key);
            screen.update(DELTA);
        }
        // Checked after every call, so a game error fails the step that caused it.
        Assert.assertFalse("the game showed an error", ((Boolean) get(screen, "showingMessage")).booleanValue());
    }

    // puts a car on the centre line at a point, facing the race's way
    private static void place(RaceCar car, int index) {
        car.positionAlongSpline(0, car.splines[3].getX(index), car.splines[3].getY(index));
    }

    // quarter by quarter round the track, then over the line
    private void lap() throws Exception {
        // For n = 100 the car visits points 25, 50 and 75 with one frame each, so the race sees
        // the far side, then 97, and accelerates over the line.
        int n = race.player.splines[3].count;
        for (int q = 1; q <= 3; q++) { place(race.player, q * n / 4); run(0, 1); }
        place(race.player, n - 3);
        run(UP, 25);
    }

    private static void face(Car car, int degrees) {
        car.heading = FixedMath.fromInt(degrees);
        // Setting heading alone does not turn the car; applyHeading applies it.
        car.applyHeading(car.heading);
    }

    /**
     * With w = 1 the result is a transformed point, and with w = 0 a direction; (0, 0, -1, 0)
     * gives the way the camera looks.
     */
    private float[] camera(float x, float y, float z, float w) throws Exception {
        Camera camera = (Camera) get(midlet.manager, "camera");
        Transform t = new Transform();
        camera.getCompositeTransform(t);
        float[] v = { x, y, z, w };
        t.transform(v);
        return v;
    }

    @Test
    public void accelerateBrakeReverseAndSteer() throws Exception {
        start(TIME_ATTACK);
        run(UP, 30);
        int fast = race.player.speed;
        Assert.assertTrue("accelerating raises the speed", fast > FixedMath.fromInt(12));
        run(DOWN, 8);
        Assert.assertTrue("braking lowers it", race.player.speed < fast / 2);
        run(DOWN, 30);
        Assert.assertTrue("then reverses", race.player.forwardSpeed < 0);
        Assert.assertTrue(race.player.deltaZ < 0); // facing +z, moving back
        run(UP, 20);
        run(LEFT, 5);
        // A positive sine of the heading means the car has turned towards +x.
        Assert.assertTrue("left turns towards +x", FixedMath.sin(race.player.heading, true) > 200);
    }

    @Test
    public void careerRaceEndsWithResultsAndTheNextRaceUnlocked() throws Exception {
        start(CAREER_FIRST);
        midlet.autoSave = true;
        // With the rival stopped nothing blocks the player, so the player finishes first.
        race.rival.setActive(false);
        for (int lap = 1; lap <= race.laps; lap++) {
            lap();
            // After the last lap the results page opens, so the lap count is only checked on
            // earlier laps.
            Assert.assertTrue(lap == race.laps || race.player.lap == lap);
        }
        Assert.assertTrue("the results page is open", get(midlet, "currentScene") instanceof MenuScreen);
        Assert.assertEquals(2, midlet.gameData.getRaceStatus(CAREER_FIRST));
        Assert.assertEquals(1, midlet.gameData.getPosition(CAREER_FIRST));
        Assert.assertEquals(1300, midlet.gameData.coins);
        Assert.assertEquals(1, midlet.gameData.getRaceId());
        // A new GameData reads back only what the auto-save stored.
        GameData saved = new GameData();
        saved.load();
        Assert.assertEquals("auto-save stored it", 1300, saved.coins);
    }

    @Test
    public void rivalDrivesRoundTheTrackOnItsOwn() throws Exception {
        start(CAREER_FIRST);
        // 900 frames with no key, so only the rival's own driving moves it.
        run(0, 45 * 20);
        Assert.assertTrue("the rival did a lap", race.rival.lap >= 1);
        Assert.assertTrue(race.getGap() > FixedMath.fromInt(500));
        Assert.assertEquals(2, race.getPosition());
    }

    @Test
    public void nitroPassesTheTopSpeedAndSpendsEnergy() throws Exception {
        start(TIME_ATTACK);
        int top = GameConfig.TRACK_VMAX[race.trackId];
        // Starts the car at the track's top speed instead of driving up to it.
        race.player.forwardSpeed = top;
        run(UP, 5);
        Assert.assertTrue(race.player.speed <= top);
        run(NITRO, 20);
        Assert.assertTrue("faster than the top speed", race.player.speed > top + FixedMath.fromInt(5));
        // Twenty frames of nitro must use more than a third of a full tank.
        Assert.assertTrue("energy falls", race.player.energy < Car.FULL_ENERGY * 2 / 3);
        run(UP, 60);
        Assert.assertTrue("back to the top speed", race.player.speed <= top);
    }

    @Test
    public void toggleViewAndLookBehindMoveTheCamera() throws Exception {
        start(TIME_ATTACK);
        float[] chase = camera(0, 0, 0, 1);
        float[] ahead = camera(0, 0, -1, 0);
        Assert.assertEquals(2, race.camera.state);
        run(VIEW, 1);
        Assert.assertEquals(3, race.camera.state);
        float[] close = camera(0, 0, 0, 1);
        Assert.assertTrue("the close view sits at the car", close[2] - chase[2] > 5);
        // The key is pressed without run so it is still held when the camera is read; run would
        // release it first.
        screen.keyPressed(BEHIND);
        screen.update(DELTA);
        float[] back = camera(0, 0, -1, 0);
        // A negative product means the forward direction's z part changed sign.
        Assert.assertTrue("looking behind turns the view round", back[2] * ahead[2] < 0);
        screen.keyReleased(BEHIND);
        run(VIEW, 1);
        Assert.assertEquals(2, race.camera.state);
    }

    @Test
    public void aCrashViewRightAboveTheCarKeepsTheRaceRunning() throws Exception {
        start(TIME_ATTACK);
        // Puts the camera at the car's own x and z.
        race.camera.placeAt(race.player.posX, race.player.posZ); // no horizontal distance to the car
        run(0, 2);
        Assert.assertTrue(race.camera.isCrashed());
    }

    @Test
    public void trainingHoldsTheChaseViewAndScoresItsTargets() throws Exception {
        start(GameData.TRAINING_FIRST);
        run(VIEW, 1);
        Assert.assertEquals("held in the chase view", 2, race.camera.state);
        TrackSpline targets = new TrackSpline("1_training_1", 14);
        for (int i = 0; i < targets.count; i++) { // drive through each target
            // Each target is approached from 10 units behind at speed 15.
            race.player.placeOnTrackBackward(FixedMath.fromInt(10), targets.getX(i), targets.getY(i));
            race.player.forwardSpeed = FixedMath.fromInt(15);
            run(UP, 20);
        }
        // At least five targets at 100 points each.
        Assert.assertTrue(race.player.score >= 5 * 100);
        lap();
        Assert.assertEquals("won", 2, midlet.gameData.getRaceStatus(GameData.TRAINING_FIRST));
        Assert.assertTrue(midlet.gameData.isUnlocked(1));
    }

    @Test
    public void softKeyAbandonsTheRace() throws Exception {
        start(CAREER_FIRST);
        run(SOFT, 1);
        Assert.assertTrue(get(midlet, "currentScene") instanceof MenuScreen);
        // Leaving the race records no race run.
        Assert.assertEquals("nothing recorded", 0, midlet.gameData.racesRun);
    }

    @Test
    public void cheatsChangeTheRace() throws Exception {
        start(TIME_ATTACK);
        // Set after start, because start clears these flags.
        midlet.fastMode = midlet.invertY = true;
        int time = race.raceTime;
        run(UP, 20);
        // run makes 21 updates, so a half-speed clock gains 10.5 DELTA, within the DELTA tolerance
        // of 10 DELTA.
        Assert.assertEquals("the clock runs at half speed", time + 10 * DELTA, race.raceTime, DELTA);
        Assert.assertTrue("accelerate reverses", race.player.forwardSpeed < 0);
        run(DOWN, 20);
        run(LEFT, 3);
        Assert.assertEquals("no roll without the tilt cheat", 0, race.player.roll);
        midlet.tiltControl = true;
        run(LEFT, 3);
        Assert.assertTrue(race.player.roll != 0);
    }

    @Test
    public void wallsStopAStraightHitAndSlideAGlancingOne() throws Exception {
        start(TIME_ATTACK);
        // The car's centre can come no closer to the wall at x = 89 than half its width.
        int wall = FixedMath.fromInt(89) - race.player.sizeX / 2; // outer wall, x = 89
        // 90 degrees points straight at the wall.
        face(race.player, 90);
        run(UP, 40);
        Assert.assertTrue(race.player.posX <= wall && race.player.posX > wall - FixedMath.fromInt(1));
        Assert.assertTrue("stopped", race.player.forwardSpeed < FixedMath.fromInt(2));
        place(race.player, race.player.splines[3].count - 8);
        race.player.forwardSpeed = FixedMath.fromInt(30);
        face(race.player, 20);
        screen.keyPressed(UP);
        // UP stays held while frames step until framesSinceCollision reaches 0, for at most 40
        // frames.
        for (int i = 0; i < 40 && race.player.framesSinceCollision > 0; i++) screen.update(DELTA);
        Assert.assertEquals("hit the wall", 0, race.player.framesSinceCollision);
        Assert.assertTrue(race.player.posX <= wall);
        Assert.assertTrue("slides on", race.player.forwardSpeed > FixedMath.fromInt(20));
        // A sine near zero means the heading now runs along the wall.
        Assert.assertEquals("along the wall", 0, Math.sin(Math.toRadians(FixedMath.toFloat(race.player.heading))), 0.02);
    }

    @Test
    public void aCarRunningIntoTheOtherIsHeldBack() throws Exception {
        start(CAREER_FIRST);
        race.rival.setActive(false);
        run(UP, 60);
        // The gap cannot shrink below half of each car's length, less a margin of 1.
        Assert.assertTrue("held behind the rival", race.rival.posZ - race.player.posZ >= (race.player.sizeZ + race.rival.sizeZ) / 2 - FixedMath.fromInt(1));
        Assert.assertTrue(race.player.forwardSpeed < FixedMath.fromInt(10));
        Assert.assertTrue(race.rival.posZ - race.player.posZ < FixedMath.fromInt(6));
    }

    @Test
    public void aLapCountsOnlyAfterTheFarSideOfTheTrack() throws Exception {
        start(TIME_ATTACK);
        int n = race.player.splines[3].count;
        run(UP, 40);
        Assert.assertTrue(race.player.posZ > 0); // over the line at z = 0
        Assert.assertEquals("crossing the line at the start is no lap", 0, race.player.lap);
        place(race.player, n - 4);
        run(UP, 20);
        Assert.assertEquals("nor is crossing it again without a round", 0, race.player.lap);
        // One frame at the half-way point counts as reaching the far side, so the next crossing is
        // a lap.
        place(race.player, n / 2);
        run(0, 1);
        place(race.player, n - 4);
        run(UP, 20);
        Assert.assertEquals(1, race.player.lap);
    }
}
