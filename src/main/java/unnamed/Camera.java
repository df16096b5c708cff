package unnamed;

/**
 * Turns world points into camera space with a yaw then a pitch rotation, and projects camera-space
 * points to the screen.
 */
public final class Camera 
{
	public final int[] position = new int[3];

	public final int[] angles = new int[2];

	public int nearPlane;

	public int farPlane;

	public int cosX;

	public int sinX;

	public int cosY;

	public int sinY;

	public int originX = 0;

	public int originY = 0;

	public Rect viewport = null;

	/**
	 * Scratch buffers shared by every transform method, so one camera must not transform from two
	 * threads at once. Each method reads src fully before writing dst, so src and dst may be the
	 * same int array.
	 */
	public final int[] relative = new int[3];

	public final int[] rotated = new int[3];

	public char mode;

	public int zOffset;

	public Camera( char m )
	{
		zOffset = MathUtil.toViewDepth( MathUtil.toFixed( 100 ) );
		mode = m;
		nearPlane = MathUtil.toViewDepth( MathUtil.toFixed( 2 ) );
		farPlane = MathUtil.toViewDepth( MathUtil.toFixed( 2 ) );
		sinX = 0;
		cosX = MathUtil.cos( 0 );
		sinY = 0;
		cosY = MathUtil.cos( 0 );
		position[0] = 0;
		position[1] = 0;
		position[2] = 0;
		angles[0] = 0;
		angles[1] = 0;
	}

	/**
	 * Set the camera world position
	 * 
	 * @param x
	 * @param y
	 * @param z
	 */
	public final void setPosition( int x, int y, int z )
	{
		position[0] = x;
		position[1] = y;
		position[2] = z;
	}

	/**
	 * Set the camera angles and precompute sin/cos for both axes
	 * 
	 * @param aX
	 * @param aY
	 */
	public final void setAngles( int aX, int aY )
	{
		angles[0] = aX;
		angles[1] = aY;
		// The trig values are cached here; writing angles directly leaves them stale.
		cosX = MathUtil.cos( angles[0] );
		sinX = MathUtil.sin( angles[0] );
		cosY = MathUtil.cos( angles[1] );
		sinY = MathUtil.sin( angles[1] );
	}
	
	/**
	 * Assign a viewport and the projection factors used by mode 0
	 * 
	 * @param v
	 * @param x
	 * @param y
	 */
	public final void setViewport( Rect v, int x, int y )
	{
		viewport = v;
		originX = x;
		originY = y;
	}

	/**
	 * Transform a fixed-point world point into camera space
	 * 
	 * @param src
	 * @param dst
	 */
	public final void projectPoint( int[] src, int[] dst )
	{
		// Input goes through toViewCoord and position through toViewOffset; transformPoint
		// converts neither, so it expects both already in view units.
		relative[0] = MathUtil.toViewCoord( src[0] )
				- MathUtil.toViewOffset( position[0] );
		relative[1] = MathUtil.toViewCoord( src[1] )
				- MathUtil.toViewOffset( position[1] );
		relative[2] = MathUtil.toViewCoord( src[2] )
				- MathUtil.toViewOffset( position[2] );
		// Yaw about the vertical axis; >> 4 divides each trig-scaled product by 16, rounding
		// toward negative infinity.
		rotated[0] = cosX * relative[0] - sinX * relative[2] >> 4;
		rotated[1] = -relative[1];
		rotated[2] = sinX * relative[0] + cosX * relative[2] >> 4;
		dst[0] = rotated[0];
		dst[1] = cosY * rotated[1] - ( sinY * rotated[2] >> 4 ) >> 4;
		dst[2] = sinY * rotated[1] + ( cosY * rotated[2] >> 4 ) >> 4;		
	}
	
	/**
	 * Transform a short-precision world point into camera space
	 * 
	 * @param src
	 * @param dst
	 */
	public final void projectShortPoint( short[] src, int[] dst )
	{
		relative[0] = MathUtil.toViewCoord( src[0] )
				- MathUtil.toViewOffset( position[0] );
		relative[1] = MathUtil.toViewCoord( src[1] )
				- MathUtil.toViewOffset( position[1] );
		relative[2] = MathUtil.toViewCoord( src[2] )
				- MathUtil.toViewOffset( position[2] );
		rotated[0] = cosX * relative[0] - sinX * relative[2] >> 4;
		rotated[1] = -relative[1];
		rotated[2] = sinX * relative[0] + cosX * relative[2] >> 4;
		dst[0] = rotated[0];
		dst[1] = cosY * rotated[1] - ( sinY * rotated[2] >> 4 ) >> 4;
		dst[2] = sinY * rotated[1] + ( cosY * rotated[2] >> 4 ) >> 4;
	}

	/**
	 * Transform a world-space point already in view units into camera-relative space
	 * 
	 * @param src
	 * @param dst
	 */
	public final void transformPoint( int[] src, int[] dst )
	{
		relative[0] = src[0] - position[0];
		relative[1] = src[1] - position[1];
		relative[2] = src[2] - position[2];
		rotated[0] = cosX * relative[0] - sinX * relative[2] >> 4;
		rotated[1] = -relative[1];
		rotated[2] = sinX * relative[0] + cosX * relative[2] >> 4;
		dst[0] = rotated[0];
		dst[1] = cosY * rotated[1] - ( sinY * rotated[2] >> 4 ) >> 4;
		dst[2] = sinY * rotated[1] + ( cosY * rotated[2] >> 4 ) >> 4;
	}
	
	/**
	 * Project a camera-space point to screen coordinates offset by the viewport center;
	 * returns false when the point is nearer than the near plane
	 * 
	 * @param src
	 * @param dst
	 * @return boolean
	 */
	public final boolean projectSprite( int[] src, int[] dst )
	{
		// On false, dst is left unchanged. A mode other than 0 or 1 returns true without writing
		// dst.
		if ( src[2] < nearPlane )
		{
			return false;
		}
		switch ( mode )
		{
			// Perspective: each point is scaled by its own depth src[2], with originX and originY
			// as the factors.
			case 0:
				dst[0] = MathUtil.project( src[0], originX, src[2] )
						+ viewport.centerX;
				dst[1] = MathUtil.project( src[1], originY, src[2] )
						+ viewport.centerY;
				break;
			// Every point uses the same depth zOffset, so size does not change with distance.
			// viewport must be set before projecting in either mode.
			case 1:
				dst[0] = MathUtil.project( src[0], viewport.angle, zOffset )
						+ viewport.centerX;
				dst[1] = MathUtil.project( src[1], viewport.angle, zOffset )
						+ viewport.centerY;
				break;
		}
		return true;
	}

	/**
	 * Set the near clipping plane distance in world units
	 * @param nP
	 */
	public final void setNearPlane( int nP )
	{
		nearPlane = MathUtil.toViewDepth( nP );
		// Zero or negative results, such as from nP <= 0, become 1, so the near test only passes
		// positive depths.
		if ( nearPlane <= 0 )
		{
			nearPlane = 1;
		}
	}
	
	/**
	 * Set the far clipping plane distance in world units
	 * @param fP
	 */
	public final void setFarPlane( int fP )
	{
		farPlane = MathUtil.toViewDepth( fP );
		if ( farPlane <= 0 )
		{
			farPlane = 1;
		}
	}
	
	/**
	 * Set the fixed depth used by the mode 1 projection
	 * @param z
	 */
	public final void setZOffset( int z )
	{
		zOffset = MathUtil.toViewDepth( z );
	}
}
