package imagemed.util;

import imagemed.imsession.IMEnvBase;

import java.io.File;

/**
 * Stand-in for the PACS repository (imagemed.util.RepositoryHandler): a study's folder of a kind
 * is &lt;REPOSITORY&gt;/&lt;kind&gt;/&lt;studyID&gt;.
 */
public class RepositoryHandler
{
	public static final String PROCESSED = "processed";

	public static String createDirectory(String kind, String studyID, boolean create)
	{
		String dir = IMEnvBase.getEnv("REPOSITORY") + "/" + kind + "/" + studyID;
		if (create)
			new File(dir).mkdirs();
		return dir;
	}
}
