package imagemed.imsession;

/**
 * Stand-in for the PACS platform's settings (imagemed.imsession.IMEnvBase): a name reads as the
 * system property of that name, else the environment variable.
 */
public class IMEnvBase
{
	public static String getEnv(String name)
	{
		return System.getProperty(name, System.getenv(name));
	}
}
