/**
 * Holds game-wide fixed-point constants, where 4096 is 1.0. Car2 reads several of them for its
 * crash and close views, its pitch correction and its wall placement. CAMERA_WALL_OFFSETS is
 * indexed by track number minus one, and WALL_SEARCH_SEGMENTS by track id.
 */
public final class GameConfig extends GameBase
{
    public static final String UNUSED_TAG = null;

    public static final int STEER_FACTOR = FixedMath.parseFixed("0.6");

    /**
     * Absolute height of the crash-view camera, 102400 or 25.0.
     */
    public static final int CRASH_VIEW_HEIGHT = FixedMath.fromInt(25);

    public static final int ENGINE_FORCE = FixedMath.fromInt(8000);

    /**
     * Compared with a squared distance, so the range itself is about 97.5 units.
     */
    public static final int CRASH_VIEW_RANGE_SQUARED = FixedMath.fromInt(9500);

    /**
     * parseFixed gives 7*4096 + 2048 = 30720, which is 7.5 degrees on the 4096-per-degree angle
     * scale.
     */
    public static final int CAMERA_PITCH_CORRECTION = FixedMath.parseFixed("7.5");

    public static final int CLOSE_VIEW_HEIGHT = FixedMath.fromFloat(1);

    /**
     * fromFloat(-0.1) gives -409, which places the close-view camera a tenth of a unit behind the
     * car.
     */
    public static final int CLOSE_VIEW_OFFSET = FixedMath.fromFloat(-.10f);

    public static final int CAMERA_DISTANCE = FixedMath.fromInt(29);

    public static final int CAMERA_WALL_INSET = FixedMath.parseFixed("3");

    public static final int[] WHEEL_INDEX =
    { 6, 0, 3 };

    public static final int[] PAIR_TABLE =
    { 0, 2, 4, 1, 3, 4, 0, 2, 5, 1, 3, 5 };

    public static final int[] TRACK_VMAX =
    { FixedMath.fromInt(35), FixedMath.fromInt(40), FixedMath.fromInt(50),
            FixedMath.fromInt(55) };

    /**
     * Per-track offset applied to the two boundary splines
     */
    public static final int[] CAMERA_WALL_OFFSETS =
    { FixedMath.fromInt(0), FixedMath.fromInt(0), FixedMath.parseFixed("0.5"),
            FixedMath.parseFixed("2") };

    public static final boolean[] TRACTION_FLAGS =
    { false, false, false, false };

    public static final boolean[] DRIFT_FLAGS =
    { true, false, true, false };

    /**
     * Passed to locateIntersection for each wall, indexed by track id.
     */
    public static final int[] WALL_SEARCH_SEGMENTS =
    { 5, 5, 9, 5 };

    public static final int[] SPEED_STAGES =
    { FixedMath.fromInt(10), FixedMath.fromInt(20), FixedMath.fromInt(30) };

    public static final int[][] COLLISION_MASKS =
    {
            {
                    0x203, 0x007, 0x00E, 0x01C, 0x038, 0x070, 0x0E0, 0x1C0, 0x380, 0x301 },
            {},
            {
                    0x0EF, 0x0F7, 0x0FB, 0x0FD, 0x0FE, 0x07F, 0x0BF, 0x0DF } };
}
