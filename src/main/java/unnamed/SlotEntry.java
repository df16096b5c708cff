/*
 * Groups a kind byte, an image block and a shade-map-to-short-array pairing.
 */
package unnamed;

public final class SlotEntry
{

    public byte kind = 0;
    public ImageBlock primary = null;
    public ShadeMap source = null;
    public ShortArray target = null;

    /**
     * Assigns both parts together only when neither is null; otherwise returns false and changes
     * nothing.
     */
    public final boolean setParts(ShadeMap src, ShortArray map)
    {
        if (null == src || null == map)
        {
            return false;
        }
        source = src;
        target = map;
        return true;
    }
}
