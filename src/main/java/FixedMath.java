/**
 * This class contains a group of static methods used for mathematical
 * calculations throughout the game. All of the methods implement effecient
 * integer arithmetic primitives. So floating point number calculations are
 * simulated.
 */
public final class FixedMath
{

	/**
	 * Values carry 12 fraction bits, so 1.0 is 4096 and this is 2048. HALF * 2 serves as 1.0
	 * elsewhere.
	 */
	public static final int HALF = FixedMath.parseFixed("0.5");

    public static final int POINT_SEVEN = FixedMath.parseFixed("0.70");

    /**
     * sine of each whole degree from 0 to 90, scaled by 4096
     */
    private static final int[] SINE_TABLE =
    { 
        0, 71, 142, 214, 285, 356, 428, 498, 569, 640, 711, 781, 851,
        921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1467, 1534, 1600, 1665, 1730, 
        1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521,
        2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 
        3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681,
        3712, 3741, 3770, 3797, 3823, 3848, 3872, 3895, 3917, 3937, 3956, 3973, 3990,
        4006, 4020, 4033, 4045, 4055, 4065, 4073, 4080, 4085, 4090, 4093, 4095, 4096 
    };

    /**
     * returns a Fixed Point value of the given Int
     * 
     * @param i
     * @return FixedPoint value of the Int
     */
    public static final int fromInt(int i)
    {
        if(i == 0)
            return 0;
        // The shift wraps for values outside about plus or minus 524287.
        return i << 12;
    }

    /**
     * returns an Int value of the given Fixed Point
     * 
     * @param i
     * @return Int value of the Fixed Point
     */
    public static final int toInt(int i)
    {
        // The arithmetic shift rounds down, so -0.5 (-2048) becomes -1.
        return i >> 12;
    }

    /**
     * returns a Fixed Point value of the given String... this should be in the
     * format 'n.p'
     * 
     * @param s
     * @return FixedPoint value of String i
     */
    public static final int parseFixed(String s)
    {
        if(s == null)
            return 0;

        boolean neg = false;
        // An empty string throws here; null has already returned 0.
        if(s.charAt(0) == '-')
            neg = true;

        int indx = -1;
        int i = 0;
        // A '\0' character ends the search for the point.
        while(i < s.length() && s.charAt(i) != '\0' && indx == -1)
            if(s.charAt(i++) == '.')
                indx = i - 1;
        if(indx == -1)
            return FixedMath.fromInt(Integer.parseInt(s));
        else
        {
            // The sign is skipped here and applied to the whole result, so "-0.5" gives -2048. A
            // string with nothing before the point, such as ".5", fails in parseInt.
            String as = s.substring(neg ? 1 : 0, indx);
            // The fraction is padded to four digits and cut there. "8.4" gives 4000, so 8 * 4096 +
            // 4000 * 4096 / 10000 = 32768 + 1638 = 34406.
            String s_ = s.substring(indx + 1, s.length()) + "0000";
            if(s_.length() > 4)
                s_ = s_.substring(0, 4);

            int n = Integer.parseInt(as);
            int n_ = Integer.parseInt(s_);

            return neg ? -(FixedMath.fromInt(n) + FixedMath.fromInt(n_) / 10000)
                    : FixedMath.fromInt(n) + FixedMath.fromInt(n_) / 10000;
        }
    }

    /**
     * returns a Fixed Point multplication of a and b a && b are both in Fixed
     * Point already
     * 
     * @param a
     * @param b
     * @return FixedPoint value of a * b
     */
    public static final int mul(int a, int b)
    {
        // The long product cannot overflow. The result is floored and cut back to int, so mul(-1,
        // 1) is -1.
        return (int) (((long) a * (long) b) >> 12);
    }

    /**
     * returns a Fixed Point div of a / b ( a && b are both in Fixed Point
     * already )
     * 
     * @param a
     * @param b
     * @return FixedPoint value of a / b
     */
    public static final int div(int a, int b)
    {
        // Dividing by 1.0 or by a whole number skips the general path. The whole-number case
        // truncates toward zero.
        if(b == (1 << 12))
            return a;

        if(b != 0 && (b & 4095) == 0)
            return a / (b >> 12);

        int sign = 0;

        if(a < 0)
        {
            a = -a;
            sign++;
        }
        if(b < 0)
        {
            b = -b;
            sign = (sign % 2 != 0) ? 0 : 1;
        }

        // a << 12 overflows above 524287, so a larger a is shifted less and b is shifted right to
        // match. (a << (12 - shift)) / (b >> shift) still equals a * 4096 / b. Each threshold
        // keeps a + round under the limit of its shift; above 536870911 even shift 10 overflows.
        int shift = 0;
        if(a > 413695)
            shift = 3;
        if(a > 4100095)
            shift = 4;
        if(a > 8257535)
            shift = 6;
        if(a > 32833535)
            shift = 8;
        if(a > 132120575)
            shift = 10;
        if(shift > 0)
        {
            // round is 1 << shift. Adding it to b also keeps b >> shift at least 1.
            int round = 2 << (shift - 1);
            a += round;
            b += round;
        }
        int res = 1;

        try
        {
            // div(12288, 34406), that is 3 / 8.4, gives 12288 << 12 / 34406 = 1462, about 0.357.
            res = ((a << (12 - shift)) / (b >> shift));
        } catch(Exception e)
        { // division by zero keeps the default of 1
        }
        return (sign == 1) ? -res : res;
    }

    /**
     * returns a Fixed Point value of the sine of the given angle
     * 
     * @param angle fixed point degrees ( 1474560 is a full turn )
     * @param intpol interpolates between table entries when true
     * @return FixedPoint value of Sine( angle )
     */
    public static final int sin(int angle, boolean intpol)
    {
        // Only one turn is added or removed, so angles must lie between -360 and 720 degrees.
        // Beyond that the table index clamps.
        if(angle < 0)
            angle += 1474560;
        else if(angle >= 1474560)
            angle -= 1474560;

        // Each quadrant mirrors 0 to 90 degrees. sin(30 degrees) reads entry 30, which is 2048
        // (0.5).
        if(angle <= 368640)
            return sinLookup(angle, intpol);
        if(angle <= 737280)
            return sinLookup(368640 - (angle - 368640), intpol);
        if(angle <= 1105920)
            return -sinLookup(angle - 737280, intpol);
        return -sinLookup(368640 - (angle - 1105920), intpol);
    }

    /**
     * returns a Fixed Point value of the cosine of the given angle
     * 
     * @param angle fixed point degrees ( 1474560 is a full turn )
     * @param intpol interpolates between table entries when true
     * @return FixedPoint value of Cosine( angle )
     */
    public static final int cos(int angle, boolean intpol)
    {
        // cos(x) = sin(x + 90), so inputs from -450 to 630 degrees stay in range.
        return FixedMath.sin(angle + 368640, intpol);
    }

    /**
     * returns the angle, in fixed point degrees, whose tangent is the given
     * fixed point value
     * 
     * @param s
     * @return angle in fixed point degrees
     */
    public static final int atan(int s)
    {
        boolean negate = false;
        if(s < 0)
        {
            s = -s;
            negate = true;
        }
        int n = 0;
        int n_ = 90;
        // Binary search for n from 0 to 89 with tan(n) <= s < tan(n + 1), where tan is the sine
        // over the sine of the complement.
        while(n != n_ - 1)
        {
            int i = (n + n_) >> 1;

            int test = 0;
            test = i == 90 ? Integer.MAX_VALUE : (s - FixedMath.div(SINE_TABLE[i],
                    SINE_TABLE[90 - i]));

            if(test < 0)
                n_ = i;
            else
                n = i;
        }

        int a = 0;
        // Interpolates linearly between tan(n) and tan(n + 1). For n 89 the upper bound is
        // Integer.MAX_VALUE, so large inputs stay just above 89 degrees. s 1.0 gives n 45 and
        // exactly 184320 (45 degrees).
        a = (n << 12)
                + FixedMath
                        .div(
                                s - (n == 90 ? Integer.MAX_VALUE : FixedMath
                                        .div(SINE_TABLE[n], SINE_TABLE[90 - n])),
                                (n == 89 ? Integer.MAX_VALUE : FixedMath.div(
                                        SINE_TABLE[n + 1], SINE_TABLE[89 - n]))
                                        - (n == 90 ? Integer.MAX_VALUE : FixedMath
                                                .div(SINE_TABLE[n], SINE_TABLE[90 - n])));

        return negate ? -a : a;
    }

    /**
     * returns the float value of the given Fixed Point
     * 
     * @param i
     * @return float value of Fixed Point i
     */
    public static final float toFloat(int i)
    {
        return i / 4096f;
    }

    /**
     * returns a Fixed Point value of the given float
     * 
     * @param f
     * @return FixedPoint value of float f
     */
    public static final int fromFloat(float f)
    {
        boolean neg = false;
        if(f < 0)
            neg = true;
        f = neg ? -f : f;

        int whole = (int) f;
        int a = whole << 12;
        // The fraction is kept to four decimals, so fromFloat(-0.1f) gives -((1000 << 12) / 10000)
        // = -409.
        a += (((int) ((f - whole) * 10000)) << 12) / 10000;

        return neg ? -a : a;
    }

    /**
     * returns a String Value of the given Fixed Point
     * 
     * @param i
     * @return String value of Fixed Point i
     */
    public static final String fixedToString(int i)
    {
        return Float.toString(toFloat(i));
    }

    /**
     * returns the ArcTangent 2 ( corrected arctangent of the given two numbers
     * a && b ( these numbers are supposed to be in Fixed-point format already
     * 
     * @return ArcTangent( a, b ) in fixed-point
     */
    public static final int atan2(int x, int y)
    {
        // x is the numerator and y the denominator. y 0 gives 90 degrees, or 270 for negative x; x
        // 0 is included.
        if(y == 0)
            return x < 0 ? 1105920 : 368640;

        int a = FixedMath.atan(FixedMath.div(x, y));

        if(y < 0)
            if(x > 0)
                a = 737280 - Math.abs(a);
            else
                a += 737280;
        else if(x < 0)
            a = 1474560 - Math.abs(a);

        // 0 maps to 360 degrees here, so x 0 with positive y returns 1474560.
        return FixedMath.normalizeAngle(a);
    }

    /**
     * returns an angle value normalized in 360 degree ( in Fixed Point format )
     * 
     * @param i
     * @return 360 degree value of angle i
     */
    public static final int normalizeAngle(int i)
    {
        // Results lie in (0, 360] degrees; 0 and -360 both become 1474560.
        return (i >= 1474560 ? i % 1474560
                : i <= 0 ? 1474560 + (i % 1474560) : i);
    }

    /**
     * returns the Square Root of the given Fixed Point number
     * 
     * @param i
     * @return Squere Root of i ( in Fixed Point )
     */
    public static final int sqrt(int i)
    {
        if(i <= 0)
            return 0;
        // Sixteen Newton steps from (i + 1.0) / 2. sqrt(16384), that is 4.0, goes 10240, 8396 and
        // on toward 8192.
        int q = (i + 4096) >> 1; // initial estimate
        for(int j = 16; j > 0; j--)
        {
            q = (q + div(i, q)) >> 1;
        }
        return q;
    }

    /**
     * returns the Square of the given Fixed Point number
     * 
     * @param i
     * @return Square of i ( in Fixed Point )
     */
    public static final int square(int i)
    {
        // Overflows int once |i| passes about 2965820, about 724.0.
        return FixedMath.mul(i, i);
    }

    // returns a value from the sine table with bounds checking
    private static int tableAt(int index)
    {
        // Indexes out of range clamp to the first or last entry.
        if(index < 0)
            return SINE_TABLE[0];
        else if(index >= SINE_TABLE.length)
            return SINE_TABLE[SINE_TABLE.length - 1];
        else
            return SINE_TABLE[index];
    }

    // sine of a fixed point angle between 0 and 90 degrees, read from the table
    private static int sinLookup(int i, boolean intpol)
    {
        // Interpolates linearly by the fraction of a degree, so 30.5 degrees gives 2048 + mul(61,
        // 2048) = 2078. At 90 the next entry clamps, so nothing is added.
        int j = toInt(i);
        int k = i < 0 ? -1 : 1;
        int n = tableAt(j);

        if(intpol)
            n += mul(tableAt(k < 0 ? j - 1 : j + 1) - n, i - fromInt(j));

        return n;
    }
}
