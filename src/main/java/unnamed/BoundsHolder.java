/*
 * Exposes the max and min arrays of the held Mesh; bounds must be set before either getter is
 * called.
 */
package unnamed;

public final class BoundsHolder
{

    public BoundsHolder()
    {
    }

    public final int[] getMax()
    {
        return this.bounds.max;
    }

    public final int[] getMin()
    {
        return this.bounds.min;
    }
    public Camera model = null;
    public Mesh bounds = null;
}
