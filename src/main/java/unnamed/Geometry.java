package unnamed;

/**
 * Vertex list of a mesh: positions in world units and a scratch list of
 * their projections.
 */
public final class Geometry
{
	/**
	 * Vertex positions (x, y, z) in world units
	 */
	public final short[][] indices;

	/**
	 * Projected vertices: [0], [1] screen position, [2] camera depth
	 */
	public final int[][] vertices;

	/**
	 * Every vertex gets its own arrays. For i < n, vertex(i) is never null, and writing into it
	 * changes the geometry.
	 */
	public Geometry( int n )
	{
		indices = new short[n][];
		vertices = new int[n][];
		for ( int i = 0; i < n; ++i )
		{
			indices[i] = new short[3];
			vertices[i] = new int[3];
		}
	}

	/**
	 * Set the position of vertex i
	 * 
	 * @param i
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void setVertex( int i, int x, int y, int z )
	{
		// Narrowed to short, so a coordinate outside -32768..32767 wraps around.
		indices[i][0] = (short) x;
		indices[i][1] = (short) y;
		indices[i][2] = (short) z;
	}

	/**
	 * Position of vertex i
	 * 
	 * @param i
	 * @return short[]
	 */
	public final short[] vertex( int i )
	{
		return indices[i];
	}

	/**
	 * Number of vertices
	 * 
	 * @return int
	 */
	public final int vertexCount()
	{
		return indices.length;
	}
}
