package unnamed;

/**
 * Table of distinct face normals (8.8 unit vectors).
 */
public final class NormalTable
{
	/**
	 * Normals (x, y, z)
	 */
	public final short[][] indices;

	/**
	 * Every normal starts as (0, 0, 0) until set. n fixes the table size for good.
	 */
	public NormalTable( int n )
	{
		indices = new short[n][];
		for ( int i = 0; i < n; ++i )
		{
			indices[i] = new short[3];
		}
	}

	/**
	 * Number of normals
	 * 
	 * @return int
	 */
	public final int size()
	{
		return indices.length;
	}

	/**
	 * Set normal i
	 * 
	 * @param i
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void set( int i, short x, short y, short z )
	{
		indices[i][0] = x;
		indices[i][1] = y;
		indices[i][2] = z;
	}

	/**
	 * Normal i
	 * 
	 * @param i
	 * @return short[]
	 */
	public final short[] get( int i )
	{
		// Returns the stored array itself, so writing to it changes the table.
		return indices[i];
	}
}
