package imagemed.util;

import imagemed.imsession.IMEnvBase;

import java.io.File;

/**
 * Stand-in for the PACS platform's user preferences (imagemed.util.UserPreferences): one file
 * per user, USERS_DATA/&lt;user&gt;/Preferences.rec; a key never saved reads the platform default.
 */
public class UserPreferences
{
	private static final String[] DEFAULTS = { "animations", "300", "webviewer_doubleclick_speed", "500.0",
			"webviewer_longclick_speed", "500.0", "webviewer_reportarea_size", "30", "webviewer_dynamic_help", "2",
			"webviewer_show_scanned", "true", "webviewer_show_annotations", "false", "webviewer_default_linking", "true",
			"webviewer_enable_window_open", "false", "webviewer_background_color", "#000000",
			"webviewer_menu_color", "#4c4c4c", "webviewer_text_color", "#ffffff",
			"webviewer_annotation_default_color", "#00ffd8", "webviewer_annotation_default_selected_color", "#ffffff",
			"webviewer_image_overlays_color", "#00ffd8", "webviewer_layout_grid_background", "#b2b2b2",
			"webviewer_layout_grid_movement", "#4c4c4c" };

	private final String m_sFile;
	private final IMProperties m_Props = new IMProperties();

	public UserPreferences(String user)
	{
		m_sFile = IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/Preferences.rec";
	}

	public void load()
	{
		m_Props.recRead(m_sFile);
	}

	public void save()
	{
		new File(m_sFile).getParentFile().mkdirs();
		m_Props.recWrite(m_sFile);
	}

	public String getPreference(String key)
	{
		String ret = m_Props.getProperty(key);
		for (int i = 0; ret == null && i < DEFAULTS.length; i += 2)
		{
			if (DEFAULTS[i].equals(key))
				ret = DEFAULTS[i + 1];
		}
		return ret;
	}

	public void setPreference(String key, String value)
	{
		m_Props.setProperty(key, value);
	}
}
