import java.util.Random;

/**
 * Random Helper Class
 */
public final class RandomUtil
{
	private static final Random random = new Random();

///////////////////////////////////////////////////////////////////////////////
	/**
	 * A random int in [0, n).
	 */
	public static int nextInt(int n)
	{
		// One generator is shared. n must be positive or Random throws.
		return random.nextInt(n);
	}

}

// EOF
