package imagemed.util;

/**
 * Stand-in for the PACS platform's log (imagemed.util.Helper): writes to stderr.
 */
public class Helper
{
	public static void ERRORLOG(String s)
	{
		System.err.println("ERROR " + s);
	}

	public static void DEBUG(String s)
	{
		System.err.println("DEBUG " + s);
	}
}
