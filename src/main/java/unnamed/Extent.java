package unnamed;

/**
 * <code>Extent</code> holds integer bounds and a depth value.
 */
public final class Extent
{
    /**
     * The minimum X coordinate of the extent.
     */
    public int minX;
    
    /**
     * The minimum Y coordinate of the extent.
     */
    public int minY;
    
    /**
     * The maximum X coordinate of the extent.
     */
    public int maxX;
    
    /**
     * The maximum Y coordinate of the extent.
     */
    public int maxY;
    
    /**
     * The depth value of the extent.
     */
    public int depth;
}
