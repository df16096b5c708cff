/*
 * Fixed-size wrapper around a short array; indexes outside the size given at construction throw
 * the usual array exception.
 */
package unnamed;

public final class ShortArray
{

    public ShortArray(int size)
    {
        this.data = new short[size];
    }

    public final int length()
    {
        return this.data.length;
    }

    public final void set(int index, short value)
    {
        this.data[index] = value;
    }

    public final short get(int index)
    {
        return this.data[index];
    }
    public final short[] data;
}
