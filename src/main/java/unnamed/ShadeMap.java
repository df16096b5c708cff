package unnamed;

/**
 * Per-vertex shading coordinates (u, v).
 */
public final class ShadeMap
{
	/**
	 * Coordinates (u, v) of every vertex
	 */
	public final short[][] indices;

	/**
	 * Every pair starts as (0, 0). An i outside 0..n-1 in set throws.
	 */
	public ShadeMap( int n )
	{
		indices = new short[n][];
		for ( int i = 0; i < n; ++i )
		{
			indices[i] = new short[2];
		}
	}

	/**
	 * Set the coordinates of vertex i
	 * 
	 * @param i
	 * @param u
	 * @param v
	 */
	public final void set( int i, short u, short v )
	{
		indices[i][0] = u;
		indices[i][1] = v;
	}
}
