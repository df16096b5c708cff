/*
 * Tracks an axis-aligned box over 3D points given as shorts. reset sets max to Integer.MIN_VALUE
 * and min to Integer.MAX_VALUE, so the first include sets both to that point. Each include widens
 * the box and recomputes center as the integer midpoint.
 */
package unnamed;

public class BoundingBox extends Ranked
{

    public BoundingBox()
    {
        reset();
    }



    public final void include(short x, short y, short z)
    {
        if (x > max[0])
        {
            max[0] = x;
        }
        if (y > max[1])
        {
            max[1] = y;
        }
        if (z > max[2])
        {
            max[2] = z;
        }
        if (x < min[0])
        {
            min[0] = x;
        }
        if (y < min[1])
        {
            min[1] = y;
        }
        if (z < min[2])
        {
            min[2] = z;
        }
        // Integer division truncates toward zero, so max 5 and min -2 give center 1.
        center[0] = (max[0] + min[0]) / 2;
        center[1] = (max[1] + min[1]) / 2;
        center[2] = (max[2] + min[2]) / 2;
    }

    public final void reset()
    {
        max[0] = Integer.MIN_VALUE;
        max[1] = Integer.MIN_VALUE;
        max[2] = Integer.MIN_VALUE;
        min[0] = Integer.MAX_VALUE;
        min[1] = Integer.MAX_VALUE;
        min[2] = Integer.MAX_VALUE;
        center[0] = 0;
        center[1] = 0;
        center[2] = 0;
    }
    public final int[] max = new int[3];
    public final int[] min = new int[3];
    public final int[] center = new int[3];
}
