/**
 * Drives a 3D camera node around a car: update takes the car's position and heading and, by state,
 * flies the camera in along z (0), swings it half a circle around the car (1), chases it from
 * behind (2), holds it just behind the car in a close view (3), or keeps it at a fixed point while
 * it turns to follow (4). Every state places the node and calls applyTransform to aim it at the
 * car. In states 2 and 3, resolveCollision pulls the camera back inside two boundary splines built
 * in the constructor. After release, scene3D and track are null, so no method that uses them may
 * run.
 */
public final class Car2 {
    /**
     * Values are 12-bit fixed point where 4096 is 1.0, and angles use 4096 per degree; this is the
     * camera's height above the car in the intro and chase views, 12288.
     */
    private static final int CAMERA_HEIGHT = FixedMath.parseFixed("3.0");
    /**
     * Radius for the chase offset, the intro orbit and the wall circle test; parseFixed gives
     * 8*4096 + 1638 = 34406.
     */
    private static final int CHASE_DISTANCE = FixedMath.parseFixed("8.4");
    private static final int YAW_LIMIT = FixedMath.parseFixed("4.0");
    /**
     * Circle radius that resolveCollision uses in any state other than chase.
     */
    private static final int CLOSE_VIEW_RADIUS = FixedMath.parseFixed("11.2");
    /**
     * As an angle, 49152 is 12 degrees of downward tilt, applied when the intro starts.
     */
    private static final int INTRO_PITCH = FixedMath.parseFixed("12");
    /**
     * The intro starts the camera 35 units from the car along z and moves it at CAMERA_SPEED, 25
     * units per unit of elapsed time.
     */
    private static final int INTRO_DISTANCE = FixedMath.parseFixed("35.0");
    private static final int CAMERA_SPEED = FixedMath.parseFixed("25.0");
    private GameMidlet midlet;
    private M3G3DManager scene3D;
    private RaceScreen track;
    /**
     * Adds 180 degrees to the yaw that applyTransform computes.
     */
    public boolean flipped;
    public int state;
    private int nodeId;
    private TrackSpline[] walls;
    /**
     * Elapsed time summed in states 0 and 1; setState(0) and setState(1) reset it.
     */
    private int phase;
    private int idleCounter;
    /**
     * Either 1 or 2; the automatic switch toggles it and isFixedView reports it.
     */
    private int viewMode;
    /**
     * Orbit angle of state 1, rising from 0 toward 180 degrees.
     */
    private int angle;
    /**
     * Camera position, kept between updates so trailCoords can record the previous one and state 4
     * can leave it in place.
     */
    private int posX;
    private int posY;
    private int posZ;
    public int[] trailCoords; // previous x y z, then new x y z
    private int[] sightLine; // car x y z, then camera x y z
    /**
     * Shared output buffer: entries 0, 1, 8 and 9 are read after locateIntersection, then
     * intersectCircle overwrites entries 0 to 4.
     */
    private int[] hitResult;

    public Car2(GameMidlet midlet, M3G3DManager scene3D, RaceScreen track, int nodeId) {
	this.midlet = midlet;
	this.scene3D = scene3D;
	this.track = track;
        this.nodeId = nodeId;
        trailCoords = new int[6];
        sightLine = new int[6];
        hitResult = new int[10];
	// initWalls reads track, so it must run after track is assigned.
	initWalls();
	viewMode = 1;
    }

    public final boolean isActiveState() {
	return state == 0 || state == 1;
    }

    /**
     * Whichever branch runs, state ends equal to action, so unknown actions are stored as well.
     */
    public final void setState(int action) {
	switch(action) {
	    case 0:
		phase = 0;
                // Yaw is 0 or 180 degrees depending on track direction; HALF * 2 is 1.0.
                scene3D.orientNode(nodeId, (track.reversed) ? 0
			: 737280, 0, FixedMath.HALF * 2, 0);
                scene3D.rotateNode(nodeId, - INTRO_PITCH, FixedMath.HALF * 2,
			0, 0);
		break;
	    case 1:
		phase = 0;
		angle = 0;
		break;
	    case 2:
		state = 2;
		break;
	    case 3:
		state = 3;
		break;
	    case 4:
		state = 4;
                break;
	    default:
		break;
	}
	state = action;
    }

    public final boolean isCloseView() {
        return state == 3;
    }

    public final boolean update(int x, int y, int z, int heading, int roll, int elapsed, int reserved, boolean autoSwitch)
    {
        boolean introDone = false;
        // The counter resets only when a switch happens, so after 50 updates every later update
        // gets another chance. From any state other than 2, including the intro states, the switch
        // goes to chase.
        if(autoSwitch && state != 4 && ++idleCounter > 50)
        {
            if(Res.random.nextInt() % 5 == 1)
            {
                if(state == 2)
                    setState(3);
                else
                    setState(2);
                idleCounter = 0;
            } else
            if(Res.random.nextInt() % 5 == 1)
            {
                if(viewMode == 1)
                    viewMode = 2;
                else
                    viewMode = 1;
                idleCounter = 0;
            }
        }
        switch(state)
        {
        case 0: // '\0'
            phase += elapsed;
            // On a forward track the camera starts at z - 35 and closes in. Once travel reaches
            // 26.6, the gap is 8.4, so the orbit in state 1, which starts at z - 8.4, continues
            // from the same point.
            int travel = FixedMath.mul(phase, CAMERA_SPEED);
            posX = x;
            posY = y + CAMERA_HEIGHT;
            posZ = z + (track.reversed ? INTRO_DISTANCE - travel : -INTRO_DISTANCE + travel);
            scene3D.translateNode(nodeId, posX, posY, posZ);
            applyTransform(x, y, z, true, true);
            if(travel + CHASE_DISTANCE >= INTRO_DISTANCE)
                setState(1);
            break;

        case 1: // '\001'
            phase += elapsed;
            // 12867 is pi in fixed point
            int halfTurnLength = FixedMath.mul(12867, CHASE_DISTANCE);
            angle = FixedMath.mul(737280, FixedMath.div(FixedMath.mul(phase, CAMERA_SPEED), halfTurnLength));
            int sideX = FixedMath.mul(CHASE_DISTANCE, FixedMath.sin(angle, true));
            int sideZ = FixedMath.mul(CHASE_DISTANCE, FixedMath.cos(angle, true));
            posX = x - sideX;
            posY = y + CAMERA_HEIGHT;
            posZ = z + (track.reversed ? sideZ : -sideZ);

            scene3D.translateNode(nodeId, posX, posY, posZ);
            applyTransform(x, y, z, true, true);
            // 729088 is 178 degrees. The chosen view is applied once through a recursive update to
            // place the camera for this frame; state is then restored to 1 and the method returns
            // true.
            if(angle >= 729088)
            {

		if (midlet.difficulty == 2 || track.isLocked())
		    state = 2;
		else
		    state = 3;
		update(x, y, z, heading, roll, elapsed, reserved, autoSwitch);
		state = 1;
		introDone = true;
            }
            break;

        case 2: // '\002'
            // Places the camera CHASE_DISTANCE behind the car along its heading; for heading 0, dx
            // is 0 and dz is 8.4, so the camera ends up at z - 8.4.
            int dx = FixedMath.mul(CHASE_DISTANCE, FixedMath.sin(heading, true));
            int dz = FixedMath.mul(CHASE_DISTANCE, FixedMath.cos(heading, true));
            trailCoords[0] = posX;
            trailCoords[1] = posY;
            trailCoords[2] = posZ;

            posX = x - dx;
            posY = y + CAMERA_HEIGHT;
            posZ = z - dz;
	    trailCoords[3] = posX;
	    trailCoords[4] = posY;
	    trailCoords[5] = posZ;
	    // The segment from the car to the new camera position is what resolveCollision tests
	    // against both walls.
	    sightLine[0] = x;
	    sightLine[1] = y;
	    sightLine[2] = z;
	    sightLine[3] = posX;
	    sightLine[4] = posY;
	    sightLine[5] = posZ;
	    resolveCollision(x, z, heading);
	    scene3D.translateNode(nodeId, posX, posY, posZ);
	    applyTransform(x, y, z, true, true);
	    break;

        case 3: // '\003'
            // CLOSE_VIEW_OFFSET is about -0.1, so adding these products places the camera a tenth
            // of a unit behind the car and 1.0 above it.
            int backX = FixedMath.mul(GameConfig.CLOSE_VIEW_OFFSET, FixedMath.sin(heading, true));
            int backZ = FixedMath.mul(GameConfig.CLOSE_VIEW_OFFSET, FixedMath.cos(heading, true));
            trailCoords[0] = posX;
            trailCoords[1] = posY;
            trailCoords[2] = posZ;

            posX = x + backX;
            posY = y + GameConfig.CLOSE_VIEW_HEIGHT;
            posZ = z + backZ;
	    trailCoords[3] = posX;
	    trailCoords[4] = posY;
	    trailCoords[5] = posZ;
	    resolveCollision(x, z, heading);
            scene3D.translateNode(nodeId, posX, posY, posZ);
	    // No pitch is applied here; instead the node is rolled with the car, with axis arguments
	    // (0, 0, 1.0).
	    applyTransform(x, y, z, false, false);
            scene3D.rotateNode(-1, roll, 0, 0, 4096);
            break;

        case 4: // '\004'
            // Yaw and pitch follow the car; pitch uses the true horizontal distance and gets no
            // correction.
            applyTransform(x, y, z, true, false);
            int distX = posX - x;
            int distZ = posZ - z;
            // Returns to chase once the squared horizontal distance passes 9500, which is about
            // 97.5 units.
            if(FixedMath.mul(distX, distX) + FixedMath.mul(distZ, distZ) > GameConfig.CRASH_VIEW_RANGE_SQUARED)
                setState(2);
            break;
        }
	return introDone;
    }

    public final void toggleCloseView() {
	// Switches only between chase and close view; in other states it does nothing.
	if(state == 2) {
	    setState(3);
	    return;
	}
	if(state == 3)
	    setState(2);
    }

    public final void release() {
	scene3D = null;
	track = null;
	if(walls != null) {
	    for(int index = 0; index < walls.length; index++) {
		if(walls[index] != null)
		{
		    walls[index].release();
		    walls[index] = null;
		}
	    }
	}
	walls = null;
	trailCoords = null;
	sightLine = null;
	hitResult = null;
	System.gc();
    }

    public final void placeAt(int x, int z) {
	// State 4 is set first; the camera is then fixed at absolute height 25, and update only turns
	// it.
	setState(4);
	posX = x;
	posY = GameConfig.CRASH_VIEW_HEIGHT;
	posZ = z;
	scene3D.translateNode(nodeId, posX, posY, posZ);
    }

    private void initWalls() {
	walls = new TrackSpline[2];
                // For track 3, this builds splines named "3_1_2" and "3_1_3", each moved inward by
                // CAMERA_WALL_INSET.
                walls[0] = new TrackSpline((track.getTrackNumber()) + "_" + 1 + "_" + 2, 1);
                walls[0].moveBy(GameConfig.CAMERA_WALL_INSET);
                walls[1] = new TrackSpline((track.getTrackNumber()) + "_" + 1 + "_" + 3, 0);
                walls[1].moveBy(GameConfig.CAMERA_WALL_INSET);
                // Pushes the two walls in opposite directions by the per-track offset (±2.0 on
                // track 4); getTrackNumber must lie between 1 and the array length.
                walls[0].moveBy(GameConfig.CAMERA_WALL_OFFSETS[track.getTrackNumber() - 1]);
                walls[1].moveBy(-GameConfig.CAMERA_WALL_OFFSETS[track.getTrackNumber() - 1]);
	}

    private void resolveCollision(final int areaX, final int areaZ, final int heading) {
	boolean intersectionFound = false;
	int firstWallHit = 0;
	walls[0].findNearestIndex(sightLine[3], sightLine[5]);
	walls[1].findNearestIndex(sightLine[3], sightLine[5]);
	if (walls[0].locateIntersection(sightLine, true, hitResult, GameConfig.WALL_SEARCH_SEGMENTS[track.trackId])) {
	    intersectionFound = true;
	    firstWallHit = 1;
	}
	// Because walls[1] is tested second, it wins when both walls are crossed; firstWallHit is 1
	// only when walls[0] alone is crossed.
	if (walls[1].locateIntersection(sightLine, true, hitResult, GameConfig.WALL_SEARCH_SEGMENTS[track.trackId])) {
	    intersectionFound = true;
	    firstWallHit = 0;
	}
	if (intersectionFound) {
	    // a boundary was crossed, move the position back onto it
	    int prevX = hitResult[0]; // intersection x
	    int prevZ = hitResult[1]; // intersection z
	    boolean hasRadiusIntersection = false;
	    if (firstWallHit != 0) {
		// Finds where the circle of view radius around the car meets the wall, so the camera keeps
		// its distance while staying inside.
		hasRadiusIntersection = walls[0].intersectCircle(
		    areaX, areaZ, (state == 2) ? CHASE_DISTANCE : CLOSE_VIEW_RADIUS,
		    hitResult[8], hitResult[9], hitResult);
	    } else {
		hasRadiusIntersection = walls[1].intersectCircle(
		    areaX, areaZ, (state == 2) ? CHASE_DISTANCE : CLOSE_VIEW_RADIUS,
		    hitResult[8], hitResult[9], hitResult);
	    }
	    if (hasRadiusIntersection) {
		// hitResult[0] now holds a count. A single point is taken directly; otherwise the point
		// nearer the sight-line crossing is chosen.
		if (hitResult[0] == 1) {
		    posX = hitResult[1];
		    posZ = hitResult[2];
		} else {
		    int distA = FixedMath.square(prevX - hitResult[1])
			    + FixedMath.square(prevZ - hitResult[2]);
		    int distB = FixedMath.square(prevX - hitResult[3])
			    + FixedMath.square(prevZ - hitResult[4]);
		    if (distA < distB) {
			posX = hitResult[1];
			posZ = hitResult[2];
		    } else {
			posX = hitResult[3];
			posZ = hitResult[4];
		    }
		}
	    } else {
		// With no circle point, the camera snaps to the crossing itself.
		posX = prevX;
		posZ = prevZ;
	    }
	    // Only x and z move; y keeps the view height.
	    trailCoords[3] = posX;
	    trailCoords[5] = posZ;
	}
    }

    public final boolean isFixedView() {
	return (viewMode == 1);
    }

    public final boolean isCrashed() {
	return (state == 4);
    }

    private void applyTransform(int areaX, int areaY, int areaZ, boolean withPitch, boolean correctPitch)
    {
        int deltaX = areaX - posX;
        int deltaY = areaY - posY;
        int deltaZ = areaZ - posZ;
        int heading = computeHeading(deltaX, deltaZ);
        scene3D.orientNode(-1, heading + ((flipped) ? 737280 : 0), 0, -FixedMath.HALF * 2, 0);
        if(withPitch)
        {
            int pitch;
            // Example in chase: deltaY -3 divided by 8.4 is about -0.357, whose atan is about
            // -19.6 degrees; the correction brings it to about -12.1.
            if(state == 4)
                pitch = FixedMath.atan(FixedMath.div(deltaY, FixedMath.sqrt(FixedMath.square(deltaX) + FixedMath.square(deltaZ))));
            else
                pitch = FixedMath.atan(FixedMath.div(deltaY, CHASE_DISTANCE));
            // Moves any nonzero pitch 7.5 degrees toward zero; a pitch of exactly zero stays as it
            // is.
            if(correctPitch)
                if(pitch > 0)
                    pitch -= GameConfig.CAMERA_PITCH_CORRECTION;
                else
                if(pitch < 0)
                    pitch += GameConfig.CAMERA_PITCH_CORRECTION;
            scene3D.rotateNode(-1, pitch, FixedMath.HALF * 2, 0, 0);
        }
    }

    // angles are fixed point degrees: 368640 = 90, 1474560 = 360
    private int computeHeading(int dx, int dz) {
        // When dx equals dz and both are positive, atan(1) gives 45 degrees and the result is 180
        // - 45 = 135. When both are 0, the dz == 0 branch applies and gives 270 degrees.
        int heading = 0;
        if(dz == 0)
        {
            if(dx > 0)
                heading = 368640;
            else
                heading = 1105920;
        } else if(dx == 0)
        {
            if(dz < 0)
                heading = 0;
            else
                heading = 737280;
        } else
        {
            heading = FixedMath.atan(FixedMath.div((dx < 0) ? -dx : dx, (dz < 0) ? -dz : dz));
            if(dx < 0)
            {
                if(dz < 0)
                    heading = 1474560 - heading;
                else
                    heading += 737280;
            } else
            if(dz > 0)
                heading = 737280 - heading;
        }
        return heading;
    }
}
