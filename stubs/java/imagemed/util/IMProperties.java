package imagemed.util;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Properties;

/**
 * Stand-in for the PACS platform's .rec key=value files (imagemed.util.IMProperties). A missing
 * file reads as empty; each read replaces what was held.
 */
public class IMProperties extends Properties
{
	private static final long serialVersionUID = 1L;

	public void recRead(String path)
	{
		clear();
		try (Reader r = new FileReader(path))
		{
			load(r);
		}
		catch (IOException e)
		{
			// a missing or unreadable file reads as empty
		}
	}

	public void recWrite(String path)
	{
		try (Writer w = new FileWriter(path))
		{
			store(w, null);
		}
		catch (IOException e)
		{
			Helper.ERRORLOG("Cannot write " + path + " " + e.getMessage());
		}
	}
}
