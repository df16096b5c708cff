package unnamed;

public class Ranked
{
	public int rank;

	/**
	 * Returns true if this object's rank is greater than other's
	 * 
	 * @param other
	 * @return boolean
	 */
	public final boolean isGreaterThan( Ranked other )
	{
		// Strict comparison: equal ranks make both isGreaterThan and isLessThan false. other must
		// not be null.
		if ( rank > other.rank )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true if this object's rank is less than other's
	 * 
	 * @param other
	 * @return boolean
	 */
	public final boolean isLessThan( Ranked other )
	{
		if ( rank < other.rank )
		{
			return true;
		}
		return false;
	}
}
