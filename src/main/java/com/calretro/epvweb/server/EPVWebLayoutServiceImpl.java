/*
 * Keeps named viewer layouts as .rec property files below the USERS_DATA folder, with one set per
 * user and one per group. Every public call first resolves its file through getLayoutFile, which
 * refuses locations outside the expected folders, and then reads, writes, deletes or lists there.
 * writeLayout and readLayout share one key scheme: count, then i.rows and the rows of layout i,
 * followed by descs, then i.descs and the descriptions of list i. A change to either side must be
 * made to both.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVWebLayoutService;
import com.calretro.epvweb.shared.EPVWebLayoutSetup;

import imagemed.imsession.IMEnvBase;
import imagemed.util.IMProperties;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Layouts by name, of the current user (USERS_DATA/&lt;user&gt;/layouts/&lt;name&gt;.rec) and of a
 * group (USERS_DATA/Groups/&lt;group&gt;/layouts/&lt;name&gt;.rec). Each window's rows are kept as
 * "i.row.j=1,2,3" and its descriptions as "i.desc.j".
 */
public class EPVWebLayoutServiceImpl extends EPBaseRemoteServiceServlet implements EPVWebLayoutService
{
	@Override
	public EPVWebLayoutSetup getLayout(String layoutName)
	{
		// Returns null when no such layout exists; a name that would leave the layouts folder
		// throws IllegalArgumentException instead.
		return readLayout(getLayoutFile(getUsersDir(), getCurrentUserId(), layoutName));
	}

	@Override
	public EPVWebLayoutSetup getLayout(String group, String layoutName)
	{
		return readLayout(getLayoutFile(getGroupsDir(), group, layoutName));
	}

	@Override
	public void saveLayout(String layoutName, EPVWebLayoutSetup lstLayouts)
	{
		writeLayout(getLayoutFile(getUsersDir(), getCurrentUserId(), layoutName), lstLayouts);
	}

	@Override
	public void saveLayout(String group, String layoutName, EPVWebLayoutSetup lstLayouts)
	{
		writeLayout(getLayoutFile(getGroupsDir(), group, layoutName), lstLayouts);
	}

	@Override
	public void deleteLayout(String layoutName)
	{
		// File.delete reports failure only through its return value, which is ignored here, so
		// deleting an unknown layout passes silently.
		getLayoutFile(getUsersDir(), getCurrentUserId(), layoutName).delete();
	}

	@Override
	public void deleteLayout(String group, String layoutName)
	{
		getLayoutFile(getGroupsDir(), group, layoutName).delete();
	}

	@Override
	public ArrayList<String> getLayoutsList()
	{
		// The name "x" only serves to get the validated layouts folder through getLayoutFile; its
		// parent is the folder that is listed.
		return listLayouts(getLayoutFile(getUsersDir(), getCurrentUserId(), "x").getParentFile());
	}

	@Override
	public ArrayList<String> getLayoutsList(String group)
	{
		return listLayouts(getLayoutFile(getGroupsDir(), group, "x").getParentFile());
	}

	private static String getUsersDir()
	{
		return IMEnvBase.getEnv("USERS_DATA");
	}

	private static String getGroupsDir()
	{
		return IMEnvBase.getEnv("USERS_DATA") + "/Groups";
	}

	// The owner's folder must stay inside base, the file inside the owner's layouts folder.
	private static File getLayoutFile(String base, String owner, String layoutName)
	{
		File dir = new File(base + "/" + owner + "/layouts");
		File file = new File(dir, layoutName + ".rec");
		try
		{
			// The trailing separator makes the prefix test match whole folders: without it, base
			// /data/u would also accept /data/users. Canonical paths resolve ".." and links before
			// the comparison.
			String basePath = new File(base).getCanonicalPath() + File.separator;
			String dirPath = dir.getCanonicalPath() + File.separator;
			if (dirPath.startsWith(basePath) && file.getCanonicalPath().startsWith(dirPath))
			{
				return file;
			}
		}
		catch (IOException e)
		{
			// refused below
		}
		// Also reached when a canonical path cannot be computed, so such a path is refused as
		// well.
		throw new IllegalArgumentException("Invalid layout location: " + owner + " " + layoutName);
	}

	private static ArrayList<String> listLayouts(File dir)
	{
		ArrayList<String> ret = new ArrayList<String>();
		String[] names = dir.list();
		// list() gives null for a missing or unreadable folder, which yields an empty list rather
		// than an error.
		for (int i = 0; names != null && i < names.length; i++)
		{
			if (names[i].endsWith(".rec"))
				ret.add(names[i].substring(0, names[i].length() - 4));
		}
		Collections.sort(ret);
		return ret;
	}

	private static void writeLayout(File file, EPVWebLayoutSetup setup)
	{
		IMProperties props = new IMProperties();
		props.setProperty("count", "" + setup.layouts.size());
		for (int i = 0; i < setup.layouts.size(); i++)
		{
			ArrayList<int[]> rows = setup.layouts.get(i);
			props.setProperty(i + ".rows", "" + rows.size());
			for (int j = 0; j < rows.size(); j++)
			{
				// Arrays.toString gives "[1, 2, 3]"; without brackets and spaces it is stored as
				// "1,2,3", the form readLayout splits on commas, and an empty row becomes "".
				String row = Arrays.toString(rows.get(j));
				props.setProperty(i + ".row." + j, row.substring(1, row.length() - 1).replace(" ", ""));
			}
		}
		props.setProperty("descs", "" + setup.layoutsDescs.size());
		for (int i = 0; i < setup.layoutsDescs.size(); i++)
		{
			ArrayList<String> descs = setup.layoutsDescs.get(i);
			props.setProperty(i + ".descs", "" + descs.size());
			for (int j = 0; j < descs.size(); j++)
				props.setProperty(i + ".desc." + j, descs.get(j));
		}
		// Creates the owner's layouts folder on the first save.
		file.getParentFile().mkdirs();
		props.recWrite(file.getPath());
	}

	private static EPVWebLayoutSetup readLayout(File file)
	{
		if (!file.exists())
			return null;
		IMProperties props = new IMProperties();
		props.recRead(file.getPath());
		EPVWebLayoutSetup ret = new EPVWebLayoutSetup();
		// Absent count keys read as 0, so a file without them loads as an empty setup.
		int count = Integer.parseInt(props.getProperty("count", "0"));
		for (int i = 0; i < count; i++)
		{
			ArrayList<int[]> rows = new ArrayList<int[]>();
			int n = Integer.parseInt(props.getProperty(i + ".rows", "0"));
			for (int j = 0; j < n; j++)
			{
				String row = props.getProperty(i + ".row." + j, "");
				// An empty string is the stored form of an empty row; split and parseInt would
				// throw on it.
				rows.add(row.isEmpty() ? new int[0] : Arrays.stream(row.split(",")).mapToInt(Integer::parseInt).toArray());
			}
			ret.layouts.add(rows);
		}
		count = Integer.parseInt(props.getProperty("descs", "0"));
		for (int i = 0; i < count; i++)
		{
			ArrayList<String> descs = new ArrayList<String>();
			int n = Integer.parseInt(props.getProperty(i + ".descs", "0"));
			for (int j = 0; j < n; j++)
				descs.add(props.getProperty(i + ".desc." + j, ""));
			ret.layoutsDescs.add(descs);
		}
		return ret;
	}
}
