package unnamed;

/**
 * A hole's terrain: its vertices, its faces and the table of face normals.
 * Its bounds enclose all of its vertices.
 */
public final class Mesh extends BoundingBox
{
	/**
	 * Vertices shared by the faces
	 */
	public final Geometry geometry;

	/**
	 * Faces, filled by addFace
	 */
	public final Face[] faces;

	/**
	 * Distinct normals indexed by the faces' triangles
	 */
	public NormalTable normals = null;

	private int count = 0;

	/**
	 * The bounds cover only the vertices g holds at construction. faceCount fixes the capacity,
	 * and the slots stay null until added.
	 */
	public Mesh( Geometry g, int faceCount )
	{
		geometry = g;
		faces = new Face[faceCount];
		for ( int i = 0; i < g.vertexCount(); ++i )
		{
			short[] v = g.vertex( i );

			include( v[0], v[1], v[2] );
		}
	}

	/**
	 * Append a face
	 * 
	 * @param f
	 */
	public final void addFace( Face f )
	{
		// There is no growth: adding more than faceCount faces throws
		// ArrayIndexOutOfBoundsException.
		faces[count] = f;
		++count;
	}

	/**
	 * Number of faces added
	 * 
	 * @return int
	 */
	public final int faceCount()
	{
		return count;
	}

	/**
	 * Face i
	 * 
	 * @param i
	 * @return Face
	 */
	public final Face getFace( int i )
	{
		return faces[i];
	}
}
