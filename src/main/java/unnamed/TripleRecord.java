package unnamed;

/**
 * Plain holder for three ints, three shorts and a flag byte.
 */
public final class TripleRecord
{

    public final int[] coords = new int[3];
    public final short[] shorts = new short[3];
    public byte flag = 0;

    public TripleRecord()
    {
    }
}
