package unnamed;

import java.util.Random;

/**
 * Fixed-point maths shared by the game.
 * <p>
 * Units: world units W are the shorts of the hole files (1/16 m); internal
 * units I = W &lt;&lt; 4 hold ball positions, velocities and camera positions.
 * The camera works in view units (= internal units) and its camera space
 * is view units &lt;&lt; 4. Trigonometry is 8.8 fixed point (one = 256) and
 * angles count 2048 units per full turn.
 */
public final class MathUtil
{
	/**
	 * Angle units per full turn
	 */
	private static final int TURN = 2048;

	/**
	 * Mask of an angle within one turn
	 */
	private static final int TURN_MASK = TURN - 1;

	/**
	 * Angle units per quarter turn
	 */
	private static final int QUARTER = TURN / 4;

	/**
	 * Angle units per eighth of a turn
	 */
	private static final int OCTANT = TURN / 8;

	/**
	 * Shift between world and internal units
	 */
	private static final int WORLD_SHIFT = 4;

	/**
	 * Shift between internal units and camera depth units
	 */
	private static final int DEPTH_SHIFT = 4;

	/**
	 * Sine of every angle of a turn in 8.8
	 */
	private static final short[] SIN_TABLE = new short[TURN];

	/**
	 * Tangent of the angles of the first octant in 16.16 (0..OCTANT)
	 */
	private static final int[] TAN_TABLE = new int[OCTANT + 1];

	static
	{
		for ( int i = 0; i < TURN; ++i )
		{
			// Rounds half up to the nearest 1/256, so sin(512) is exactly 256 and sin(256) is 181.
			SIN_TABLE[i] = (short) Math.floor( Math.sin( i * 2.0 * Math.PI / TURN ) * 256.0 + 0.5 );
		}
		for ( int i = 0; i <= OCTANT; ++i )
		{
			double a = i * 2.0 * Math.PI / TURN;
			// 16.16, so TAN_TABLE[OCTANT] is 65536 (tan 45°).
			TAN_TABLE[i] = (int) Math.floor( Math.sin( a ) / Math.cos( a ) * 65536.0 + 0.5 );
		}
	}

	private MathUtil()
	{
	}

	// ------------------------------------------------------------------
	// trigonometry and angles
	// ------------------------------------------------------------------

	/**
	 * Sine in 8.8 of an angle in turn units
	 * 
	 * @param a
	 * @return int
	 */
	public static final int sin( int a )
	{
		// The mask also wraps negative angles: sin(-512) reads entry 1536, giving -256.
		return SIN_TABLE[a & TURN_MASK];
	}

	/**
	 * Cosine in 8.8 of an angle in turn units
	 * 
	 * @param a
	 * @return int
	 */
	public static final int cos( int a )
	{
		return SIN_TABLE[( a + QUARTER ) & TURN_MASK];
	}

	/**
	 * Convert degrees to angle units
	 * 
	 * @param d
	 * @return int
	 */
	public static final int degrees( int d )
	{
		// Truncates toward zero: 90 gives 512 and 1 gives 5. d * 2048 overflows beyond about
		// ±1,048,575 degrees.
		return d * TURN / 360;
	}

	/**
	 * Convert degrees to angle units
	 * 
	 * @param d
	 * @return int
	 */
	public static final int fromDegrees( int d )
	{
		return degrees( d );
	}

	/**
	 * Convert degrees to angle units
	 * 
	 * @param d
	 * @return int
	 */
	public static final int degreesToUnits( int d )
	{
		return degrees( d );
	}

	/**
	 * Convert degrees to angle units
	 * 
	 * @param d
	 * @return int
	 */
	public static final int angle( int d )
	{
		return degrees( d );
	}

	/**
	 * Angle (0..TURN-1) of the direction (x, y) with cos(angle) along x and
	 * sin(angle) along y
	 * 
	 * @param x
	 * @param y
	 * @return int
	 */
	public static final int atan2( int x, int y )
	{
		// Widened to long so that the magnitude of Integer.MIN_VALUE is representable.
		long ax = x < 0 ? -(long) x : (long) x;
		long ay = y < 0 ? -(long) y : (long) y;
		int a;

		if ( ax == 0 && ay == 0 )
		{
			return 0;
		}
		// Folds the direction into the first octant and then mirrors it back. For example, (1, 1)
		// gives 256 and (-1, 0) gives 1024.
		if ( ay <= ax )
		{
			a = octantAngle( ay, ax );
		}
		else
		{
			a = QUARTER - octantAngle( ax, ay );
		}
		if ( x < 0 )
		{
			a = 2 * QUARTER - a;
		}
		if ( y < 0 )
		{
			a = TURN - a;
		}
		// Maps TURN back to 0 when y < 0 leaves a at 0.
		return a & TURN_MASK;
	}

	/**
	 * Angle (0..TURN-1) of the direction (x, z) with sin(angle) along x and
	 * cos(angle) along z: the yaw of a camera looking along (x, z)
	 * 
	 * @param x
	 * @param z
	 * @return int
	 */
	public static final int angleOf( int x, int z )
	{
		// Arguments are swapped, so (0, 1) gives 0 and (1, 0) gives 512.
		return atan2( z, x );
	}

	/**
	 * Angle of the first octant whose tangent is nearest to small / big
	 * (0 &lt;= small &lt;= big, big &gt; 0)
	 * 
	 * @param small
	 * @param big
	 * @return int
	 */
	private static final int octantAngle( long small, long big )
	{
		// small <= big keeps the ratio within 0..65536, inside the table's range. The shift is
		// done in long, so it cannot overflow.
		long ratio = ( small << 16 ) / big;
		int lo = 0;
		int hi = OCTANT;

		while ( hi - lo > 1 )
		{
			int mid = ( lo + hi ) >> 1;

			if ( TAN_TABLE[mid] <= ratio )
			{
				lo = mid;
			}
			else
			{
				hi = mid;
			}
		}
		// Picks the closer of the two entries that bracket the ratio. Ties go to lo.
		if ( ratio - TAN_TABLE[lo] > TAN_TABLE[hi] - ratio )
		{
			return hi;
		}
		return lo;
	}

	/**
	 * Write the unit direction (8.8) of pos in the x,z plane into out[0] (x)
	 * and out[1] (z); out is left as it is for a zero vector
	 * 
	 * @param out
	 * @param pos
	 */
	public static final void setDirection( int[] out, int[] pos )
	{
		long x = pos[0];
		long z = pos[2];
		// Squares are summed in long, so any int components fit.
		long len = sqrtLong( x * x + z * z );

		if ( len == 0 )
		{
			return;
		}
		// Truncates. For example, (3, _, 4) gives (153, 204), just under unit length 256.
		out[0] = (int) ( ( x << 8 ) / len );
		out[1] = (int) ( ( z << 8 ) / len );
	}

	// ------------------------------------------------------------------
	// unit conversions
	// ------------------------------------------------------------------

	/**
	 * World units to internal units
	 * 
	 * @param w
	 * @return int
	 */
	public static final int toInternal( int w )
	{
		return w << WORLD_SHIFT;
	}

	/**
	 * World units to internal units
	 * 
	 * @param w
	 * @return int
	 */
	public static final int toFixed( int w )
	{
		return w << WORLD_SHIFT;
	}

	/**
	 * A world-unit constant in internal units
	 * 
	 * @param w
	 * @return int
	 */
	public static final int random( int w )
	{
		return w << WORLD_SHIFT;
	}

	/**
	 * World units to internal units
	 * 
	 * @param w
	 * @return int
	 */
	public static final int llReal( int w )
	{
		return w << WORLD_SHIFT;
	}

	/**
	 * Metres to world units
	 * 
	 * @param m
	 * @return int
	 */
	public static final int unit( int m )
	{
		return m << WORLD_SHIFT;
	}

	/**
	 * Internal units to world units
	 * 
	 * @param i
	 * @return int
	 */
	public static final int toWorld( int i )
	{
		return i >> WORLD_SHIFT;
	}

	/**
	 * Internal units to world units
	 * 
	 * @param i
	 * @return int
	 */
	public static final int fromFixed( int i )
	{
		return i >> WORLD_SHIFT;
	}

	/**
	 * Internal units to world units (pose heights)
	 * 
	 * @param i
	 * @return int
	 */
	public static final int spriteScale( int i )
	{
		return i >> WORLD_SHIFT;
	}

	/**
	 * 8.8 fixed point to its integer part (pose widths)
	 * 
	 * @param f
	 * @return int
	 */
	public static final int poseScale( int f )
	{
		return f >> 8;
	}

	/**
	 * Integer to 8.8 fixed point
	 * 
	 * @param x
	 * @return int
	 */
	public static final int toFixed8( int x )
	{
		return x << 8;
	}

	/**
	 * Round a value in 1/16 units to the nearest integer
	 * 
	 * @param x
	 * @return int
	 */
	public static final int toDisplayValue( int x )
	{
		// Rounds half up: 24 gives 2 and 23 gives 1.
		return x + 8 >> 4;
	}

	/**
	 * A world-unit point coordinate in view units
	 * 
	 * @param w
	 * @return int
	 */
	public static final int toViewCoord( int w )
	{
		return w << WORLD_SHIFT;
	}

	/**
	 * An internal-unit camera coordinate in view units
	 * 
	 * @param i
	 * @return int
	 */
	public static final int toViewOffset( int i )
	{
		return i;
	}

	/**
	 * An internal-unit distance in camera depth units
	 * 
	 * @param i
	 * @return int
	 */
	public static final int toViewDepth( int i )
	{
		// Overflows for magnitudes of 2^27 and above.
		return i << DEPTH_SHIFT;
	}

	// ------------------------------------------------------------------
	// arithmetic
	// ------------------------------------------------------------------

	/**
	 * Floor of the square root (0 for negative values)
	 * 
	 * @param x
	 * @return int
	 */
	public static final int sqrt( int x )
	{
		if ( x <= 0 )
		{
			return 0;
		}
		return (int) sqrtLong( x );
	}

	/**
	 * Square root with 4 fraction bits of a sum of squares (the argument
	 * is read as unsigned)
	 * 
	 * @param x
	 * @return int
	 */
	public static final int length( int x )
	{
		// Reading x as unsigned keeps sums of squares above Integer.MAX_VALUE usable. Shifting by
		// 8 leaves 4 fraction bits, so length(4) is 32, which is 2.0.
		return (int) sqrtLong( ( x & 0xFFFFFFFFL ) << 8 );
	}

	/**
	 * Square root with 4 fraction bits
	 * 
	 * @param x
	 * @return int
	 */
	public static final int fixedValue( int x )
	{
		return length( x );
	}

	/**
	 * Square root with 5 fraction bits of a sum of squares (the argument
	 * is read as unsigned)
	 * 
	 * @param x
	 * @return int
	 */
	public static final int isqrt( int x )
	{
		// Shifting by 10 leaves 5 fraction bits, so isqrt(4) is 64, which is 2.0.
		return (int) sqrtLong( ( x & 0xFFFFFFFFL ) << 10 );
	}

	/**
	 * Floor of the square root of a non-negative long
	 * 
	 * @param x
	 * @return long
	 */
	static final long sqrtLong( long x )
	{
		long result = 0;
		// Digit-by-digit root. The starting bit is the highest power of four that is not above x.
		long bit = 1L << 62;

		if ( x <= 0 )
		{
			return 0;
		}
		while ( bit > x )
		{
			bit >>= 2;
		}
		while ( bit != 0 )
		{
			if ( x >= result + bit )
			{
				x -= result + bit;
				result = ( result >> 1 ) + bit;
			}
			else
			{
				result >>= 1;
			}
			bit >>= 2;
		}
		return result;
	}

	/**
	 * Perspective projection a * f / z
	 * 
	 * @param a
	 * @param f
	 * @param z
	 * @return int
	 */
	public static final int project( int a, int f, int z )
	{
		// A zero depth is treated as 1 instead of dividing by zero. The product is taken in long
		// so it does not overflow.
		if ( z == 0 )
		{
			z = 1;
		}
		return (int) ( (long) a * f / z );
	}

	/**
	 * Scale v by n / d
	 * 
	 * @param v
	 * @param n
	 * @param d
	 * @return int
	 */
	public static final int interpolate( int v, int n, int d )
	{
		// A zero divisor returns v unscaled.
		if ( d == 0 )
		{
			return v;
		}
		return (int) ( (long) v * n / d );
	}

	/**
	 * Absolute value
	 * 
	 * @param x
	 * @return int
	 */
	public static final int abs( int x )
	{
		return x < 0 ? -x : x;
	}

	/**
	 * Absolute value
	 * 
	 * @param x
	 * @return int
	 */
	public static final int absValue( int x )
	{
		return abs( x );
	}

	/**
	 * Advance the pseudo-random state in r[1] and write the next value
	 * (0..32767) into r[0]
	 * 
	 * @param r
	 */
	public static final void randomize( int[] r )
	{
		// The int product wraps modulo 2^32, which the generator relies on. The output takes bits
		// 16..30 of the new state.
		r[1] = r[1] * 1103515245 + 12345;
		r[0] = r[1] >>> 16 & 0x7FFF;
	}

	/**
	 * Advance the pseudo-random state in r[1] and write the next value
	 * (0..32767) into r[0]
	 * 
	 * @param r
	 */
	public static final void fillRandom( int[] r )
	{
		randomize( r );
	}

	/**
	 * A non-negative random number from the generator
	 * 
	 * @param rng
	 * @return int
	 */
	public static final int random( Random rng )
	{
		// The unsigned shift clears the sign bit, giving 0..Integer.MAX_VALUE.
		return rng.nextInt() >>> 1;
	}

	// ------------------------------------------------------------------
	// vectors
	// ------------------------------------------------------------------

	/**
	 * Copy src into dst (as many elements as both hold)
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copy( int[] dst, int[] src )
	{
		// Uses the shorter length, so arrays of different sizes never throw.
		int n = dst.length < src.length ? dst.length : src.length;

		for ( int i = 0; i < n; ++i )
		{
			dst[i] = src[i];
		}
	}

	/**
	 * Copy src into dst (as many elements as both hold)
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copy( short[] dst, short[] src )
	{
		int n = dst.length < src.length ? dst.length : src.length;

		for ( int i = 0; i < n; ++i )
		{
			dst[i] = src[i];
		}
	}

	/**
	 * Copy src into dst (as many elements as both hold)
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copy( int[] dst, short[] src )
	{
		int n = dst.length < src.length ? dst.length : src.length;

		for ( int i = 0; i < n; ++i )
		{
			dst[i] = src[i];
		}
	}

	/**
	 * Copy src into dst (as many elements as both hold), narrowing to short
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copy( short[] dst, int[] src )
	{
		int n = dst.length < src.length ? dst.length : src.length;

		for ( int i = 0; i < n; ++i )
		{
			// Keeps the low 16 bits, so 70000 becomes 4464.
			dst[i] = (short) src[i];
		}
	}

	/**
	 * Copy src into dst
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copyVector( int[] dst, int[] src )
	{
		copy( dst, src );
	}

	/**
	 * Copy src into dst
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copyVector( int[] dst, short[] src )
	{
		copy( dst, src );
	}

	/**
	 * Copy src into dst
	 * 
	 * @param dst
	 * @param src
	 */
	public static final void copyShortVector( short[] dst, short[] src )
	{
		copy( dst, src );
	}

	/**
	 * Subtract b from a in place
	 * 
	 * @param a
	 * @param b
	 */
	public static final void subtractVector( int[] a, int[] b )
	{
		// Only the first three components are used, so both arrays need at least three.
		a[0] -= b[0];
		a[1] -= b[1];
		a[2] -= b[2];
	}

	/**
	 * True when the three components are equal
	 * 
	 * @param a
	 * @param b
	 * @return boolean
	 */
	public static final boolean equal( int[] a, int[] b )
	{
		return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
	}

	/**
	 * True when the three components are equal
	 * 
	 * @param a
	 * @param b
	 * @return boolean
	 */
	public static final boolean matchesShortVector( short[] a, short[] b )
	{
		return a[0] == b[0] && a[1] == b[1] && a[2] == b[2];
	}

	// ------------------------------------------------------------------
	// sorting
	// ------------------------------------------------------------------

	/**
	 * Sort items[lo..hi] (inclusive) ascending by rank
	 * 
	 * @param lo
	 * @param hi
	 * @param items
	 */
	public static final void sort( int lo, int hi, Ranked[] items )
	{
		// A range with lo >= hi is left as it is. Handling the larger part in the loop keeps
		// recursion depth near log2 of the range size.
		while ( lo < hi )
		{
			Ranked pivot = items[( lo + hi ) >>> 1];
			Ranked swap;
			int i = lo;
			int j = hi;

			// The pivot stops both scans, so i and j never leave lo..hi. This holds only if
			// isLessThan and isGreaterThan agree with each other.
			while ( i <= j )
			{
				while ( items[i].isLessThan( pivot ) )
				{
					++i;
				}
				while ( items[j].isGreaterThan( pivot ) )
				{
					--j;
				}
				if ( i <= j )
				{
					swap = items[i];
					items[i] = items[j];
					items[j] = swap;
					++i;
					--j;
				}
			}
			// recurse into the smaller part, loop over the larger one
			if ( j - lo < hi - i )
			{
				sort( lo, j, items );
				lo = i;
			}
			else
			{
				sort( i, hi, items );
				hi = j;
			}
		}
	}
}
