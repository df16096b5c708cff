package unnamed;

/**
 * A group of triangles of one material, with the billboards (poses)
 * standing on it. Its bounds enclose its triangles.
 */
public final class Face extends BoundingBox
{
	/**
	 * The mesh holding the vertices
	 */
	public final Mesh mesh;

	/**
	 * Vertex indices, three per triangle
	 */
	public final ShortArray indices;

	/**
	 * Material of the face
	 */
	public final SlotEntry slot;

	/**
	 * Index into the mesh's normal table, one per triangle
	 */
	public ShortArray normals = null;

	/**
	 * Billboards standing on the face
	 */
	public PoseState[] poses = null;

	/**
	 * Number of billboards in use
	 */
	public int poseCount = 0;

	/**
	 * Sort the billboards by depth before drawing them
	 */
	public boolean sortPoses = false;

	/**
	 * tris may be null. The face then has no triangles and include is never called. Otherwise
	 * every vertex the index list names grows the bounds.
	 */
	public Face( Mesh m, ShortArray tris, SlotEntry s )
	{
		mesh = m;
		indices = tris;
		slot = s;
		if ( null != tris )
		{
			Geometry geom = m.geometry;

			for ( int i = 0; i < tris.length(); ++i )
			{
				short[] v = geom.vertex( tris.get( i ) );

				include( v[0], v[1], v[2] );
			}
		}
	}

	/**
	 * Make room for capacity billboards, dropping any attached ones
	 * 
	 * @param capacity
	 * @param sort
	 */
	public final void setMode( int capacity, boolean sort )
	{
		// At least one slot, so the doubling in attach never grows an empty array.
		poses = new PoseState[capacity > 0 ? capacity : 1];
		poseCount = 0;
		sortPoses = sort;
	}

	/**
	 * Attach a billboard, growing the array when full
	 * 
	 * @param pose
	 */
	public final void attach( PoseState pose )
	{
		if ( null == poses )
		{
			// First attach on a face that never had setMode: two slots, and the sort flag is kept.
			setMode( 2, sortPoses );
		}
		if ( poseCount >= poses.length )
		{
			// The array doubles (2, 4, 8 ...), and only the poseCount slots in use are copied.
			PoseState[] grown = new PoseState[poses.length * 2];

			System.arraycopy( poses, 0, grown, 0, poseCount );
			poses = grown;
		}
		poses[poseCount] = pose;
		++poseCount;
	}

	/**
	 * Drop the last attached billboard
	 */
	public final void release()
	{
		if ( poseCount > 0 )
		{
			--poseCount;
			// The slot is cleared so the face keeps no reference to the released billboard.
			poses[poseCount] = null;
		}
	}
}
