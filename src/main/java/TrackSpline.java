/*
 * Loads a list of 2D points from a ".spl" resource and answers geometric queries on it: nearest
 * point, segment and circle intersection, distances and neighbour angles. Point indices wrap, so
 * the list is treated as a closed loop. findNearestIndex caches its match in nearestIndex and
 * later calls search only a small window around it, so reset must be called before querying a
 * distant position. locateIntersection also starts from that cursor. moveBy shifts each point
 * along a direction turned from its incoming segment.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TrackSpline
{
  /**
   * Added to the caller's offset in moveBy before scaling.
   */
  private static final int SHIFT_BIAS = FixedMath.parseFixed("0.25");
  /**
   * Scratch state shared by locateIntersection, intersectCircle and computeHit: min fields hold a
   * segment's start and max fields its end, unsorted; prev/cur hold the spline segment.
   */
  private int denominator;
  private int[][] points;
  private int minX;
  private int maxX;
  private int prevX;
  private int curX;
  private int minY;
  private int maxY;
  private int prevY;
  private int curY;
  /**
   * Parameters from computeHit along the query segment and the spline segment; a hit needs both
   * between 0 and 4096 inclusive.
   */
  private int segmentT;
  private int splineT;
  /**
   * Stays 0 when loading fails before the count is read.
   */
  public int count;
  /**
   * -1 means no cached match, forcing a full scan.
   */
  private int nearestIndex;
  /**
   * Mode 11 narrows the nearest-point window; mode 0 picks the subtracting branch of
   * computeTarget.
   */
  private int mode;

  /**
   * Reads a short giving the total int count, then three ints per point, keeping the first and
   * third as x and y. If the resource is absent the null stream makes the read throw, the outer
   * catch swallows it, and count stays 0 with points null.
   */
  public TrackSpline(String name, int mode)
  {
    this.mode = mode;
    this.nearestIndex = -1;
    InputStream stream = null;
    try
    {
      try
      {
        stream = getClass().getResourceAsStream("/" + name + ".spl");
        DataInputStream input = new DataInputStream(stream);
        // each point is stored as three ints, the middle one is skipped
        this.count = (input.readShort() / 3);
        this.points = new int[this.count][2];
        for (int i = 0; i < this.count; ++i)
        {
          this.points[i][0] = input.readInt();
          input.readInt();
          this.points[i][1] = input.readInt();
        }
      }
      catch (IOException ioException)
      {
        return;
      }
      finally
      {
        if (stream != null)
        {
          stream.close();
        }
      }
    }
    catch (Exception exception)
    {
    }
  }

  /**
   * The biased offset is divided by 8192 with FixedMath.div before every point is shifted.
   */
  public final void moveBy(int offset)
  {
    int i = FixedMath.div(SHIFT_BIAS + offset, 8192);
    shiftPoints(i);
  }

  /**
   * Full scan runs from the last point down and skips distances of zero or less; on equal
   * distances the higher index wins. The windowed search checks 3 points starting one ahead in
   * mode 11, else 7 starting three ahead. Example: count 10, cached 8, other mode checks 1, 0, 9,
   * 8, 7, 6, 5. If no point qualifies, the previous cursor (possibly -1) is returned.
   */
  public final int findNearestIndex(int x, int z)
  {
    int j;
    int k;
    if (this.count == 0)
      return 0;
    if (this.nearestIndex == -1)
    {
      int i = Integer.MAX_VALUE;
      for (j = this.count - 1; j >= 0; --j)
      {
        k = squaredLength(x - this.points[j][0], z - this.points[j][1]);
        if ((k <= 0) || (k >= i))
          continue;
        i = k;
        this.nearestIndex = j;
      }
    }
    else
    {
      // only search a few points behind the previous match
      int bestDistance = Integer.MAX_VALUE;
      if (this.mode == 11)
      {
        j = this.nearestIndex + 1;
        k = 3;
      }
      else
      {
        j = this.nearestIndex + 3;
        k = 7;
      }
      if (j >= this.count)
        j %= this.count;
      for (int i2 = k; i2 > 0; --i2)
      {
        if (j >= this.count)
          continue;
        int distance = squaredLength(x - this.points[j][0], z - this.points[j][1]);
        if ((distance > 0) && (distance < bestDistance))
        {
          bestDistance = distance;
          this.nearestIndex = j;
        }
        --j;
        if (j >= 0)
          continue;
        j = this.count - 1;
      }
    }
    return this.nearestIndex;
  }

  public final void reset()
  {
    this.nearestIndex = -1;
  }

  /**
   * Tests steps spline segments backward, starting steps/2 + 1 points past the cursor, and stops
   * at the first crossing of the query segment (start at segment[0], [2]; end at [3], [5]).
   * Example: steps 6 tests segments ending at cursor + 4 down to cursor - 1. result holds the hit
   * point, segment[0] and [1], the spline end point, the turned angle, the segment angle and both
   * indices.
   */
  public final boolean locateIntersection(int[] segment, boolean fillResult, int[] result, int steps)
  {
    boolean hit = false;
    int i = steps / 2 + 1;
    int j = (this.nearestIndex + i) % this.points.length;
    int k = 0;
    int m = 0;
    this.minX = segment[0];
    this.maxX = segment[3];
    this.minY = segment[2];
    this.maxY = segment[5];
    for (int n = steps - 1; n >= 0; --n)
    {
      k = j - 1;
      if (k < 0)
        k = this.count - 1;
      this.prevX = this.points[k][0];
      this.prevY = this.points[k][1];
      this.curX = this.points[j][0];
      this.curY = this.points[j][1];
      hit = computeHit() && (this.segmentT >= 0) && (this.segmentT <= 4096) && (this.splineT >= 0) && (this.splineT <= 4096);
      if (hit)
        break;
      j = k;
    }
    if ((hit) && (fillResult))
    {
      result[0] = (this.minX + FixedMath.mul(this.segmentT, this.maxX - this.minX));
      result[1] = (this.minY + FixedMath.mul(this.segmentT, this.maxY - this.minY));
      result[2] = segment[0];
      result[3] = segment[1];
      result[4] = this.curX;
      result[5] = this.curY;
      result[6] = computeTarget(j, k, this.mode == 0);
      result[7] = angleBetween(j, k);
      result[8] = j;
      result[9] = k;
    }
    return hit;
  }

  /**
   * Solves the quadratic in float for where the line through points fromIndex and toIndex meets
   * the circle. Roots are not limited to the segment, so the points may lie beyond its ends.
   * result[0] is 1 or 2 with coordinates after it; on a negative discriminant it returns false and
   * leaves result untouched.
   */
  public final boolean intersectCircle(int centerX, int centerY, int radius, int fromIndex, int toIndex, int[] result)
  {
    this.minX = this.points[fromIndex][0];
    this.minY = this.points[fromIndex][1];
    this.maxX = this.points[toIndex][0];
    this.maxY = this.points[toIndex][1];
    // t along the segment where it meets the circle: a t^2 + b t + c = 0
    int aFixed = FixedMath.square(this.maxX - this.minX) + FixedMath.square(this.maxY - this.minY);
    int bFixed = FixedMath.mul(8192, FixedMath.mul(this.maxX - this.minX, this.minX - centerX) + FixedMath.mul(this.maxY - this.minY, this.minY - centerY));
    int cFixed = FixedMath.square(centerX) + FixedMath.square(centerY) + FixedMath.square(this.minX) + FixedMath.square(this.minY) - FixedMath.mul(8192, FixedMath.mul(centerX, this.minX) + FixedMath.mul(centerY, this.minY)) - FixedMath.square(radius);
    float a = FixedMath.toFloat(aFixed);
    float b = FixedMath.toFloat(bFixed);
    float c = FixedMath.toFloat(cFixed);
    float discriminant;
    if ((discriminant = b * b - 4.0F * a * c) >= 0.0F)
    {
      if (discriminant == 0.0F)
      {
        result[0] = 1;
        float root = -b / (2.0F * a);
        int t = FixedMath.fromFloat(root);
        result[1] = (this.minX + FixedMath.mul(t, this.maxX - this.minX));
        result[2] = (this.minY + FixedMath.mul(t, this.maxY - this.minY));
      }
      else
      {
        result[0] = 2;
        float root1 = (-b + (float)Math.sqrt(discriminant)) / (2.0F * a);
        int t1 = FixedMath.fromFloat(root1);
        result[1] = (this.minX + FixedMath.mul(t1, this.maxX - this.minX));
        result[2] = (this.minY + FixedMath.mul(t1, this.maxY - this.minY));
        float root2 = (-b - (float)Math.sqrt(discriminant)) / (2.0F * a);
        int t2 = FixedMath.fromFloat(root2);
        result[3] = (this.minX + FixedMath.mul(t2, this.maxX - this.minX));
        result[4] = (this.minY + FixedMath.mul(t2, this.maxY - this.minY));
      }
      return true;
    }
    return false;
  }

  public final void copyPoint(int index, int[] out)
  {
    System.arraycopy(this.points[index], 0, out, 0, 2);
  }

  public final int getX(int index)
  {
    return this.points[index][0];
  }

  public final int getY(int index)
  {
    return this.points[index][1];
  }

  public final int distanceSquared(int index, int x, int y)
  {
    int i = this.points[index][0] - x;
    int j = this.points[index][1] - y;
    return FixedMath.mul(i, i) + FixedMath.mul(j, j);
  }

  /**
   * Returns Integer.MAX_VALUE for an empty spline instead of reading points.
   */
  public final int safeDistanceSquared(int index, int x, int y)
  {
    if (this.count == 0)
      return Integer.MAX_VALUE;
    int i = this.points[index][0] - x;
    int j = this.points[index][1] - y;
    return FixedMath.mul(i, i) + FixedMath.mul(j, j);
  }

  /**
   * After this call any method reading points throws NullPointerException; count is left
   * unchanged.
   */
  public final void release()
  {
    this.points = null;
    System.gc();
  }

  private int squaredLength(int dx, int dy)
  {
    return FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
  }

  /**
   * A zero cross-product denominator means the segments are parallel or degenerate; it returns
   * false and leaves segmentT and splineT from the previous test.
   */
  private boolean computeHit()
  {
    this.denominator = (FixedMath.mul(this.curY - this.prevY, this.maxX - this.minX) - FixedMath.mul(this.curX - this.prevX, this.maxY - this.minY));
    if (this.denominator == 0)
      return false;
    this.segmentT = FixedMath.div(FixedMath.mul(this.curX - this.prevX, this.minY - this.prevY) - FixedMath.mul(this.curY - this.prevY, this.minX - this.prevX), this.denominator);
    this.splineT = FixedMath.div(FixedMath.mul(this.maxX - this.minX, this.minY - this.prevY) - FixedMath.mul(this.maxY - this.minY, this.minX - this.prevX), this.denominator);
    return true;
  }

  /**
   * Each point moves by offset along the angle computeTarget derives from its incoming segment.
   * Iterating from the last index down means each predecessor is still unshifted when used; only
   * point 0 uses the already-shifted last point (k = count - 1).
   */
  private void shiftPoints(int offset)
  {
    for (int i = this.count - 1; i >= 0; --i)
    {
      int k = i - 1;
      if (k < 0)
        k = this.count - 1 + i;
      int j = computeTarget(i, k, this.mode == 0);
      int[] point = this.points[i];
      point[0] += FixedMath.mul(offset, FixedMath.sin(j, true));
      point = this.points[i];
      point[1] += FixedMath.mul(offset, FixedMath.cos(j, true));
    }
  }

  /**
   * Turns the segment angle by a fixed 368640: subtracting when clockwise, adding otherwise.
   */
  private int computeTarget(int index, int prevIndex, boolean clockwise)
  {
    int i;
    int j = angleBetween(index, prevIndex);
    if (clockwise)
      i = j - 368640;
    else
      i = j + 368640;
    return i;
  }

  /**
   * atan2 of the x difference and the y difference from prevIndex to index.
   */
  private int angleBetween(int index, int prevIndex)
  {
    return FixedMath.atan2(this.points[index][0] - this.points[prevIndex][0], this.points[index][1] - this.points[prevIndex][1]);
  }
}
