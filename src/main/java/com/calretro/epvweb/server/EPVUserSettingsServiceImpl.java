/*
 * Stores and loads the web viewer's display settings for the signed-in user under named profiles.
 * FACTORY_DEFAULT is a single file shared by all users in USERS_DATA, written with built-in values
 * the first time it is needed. USER_DEFAULT lives in the user's preferences under webviewer_ keys.
 * COMPUTER_DEFAULT is a per-user file named after the client's remote address, and any other name
 * is a custom profile file in the user's Custom folder. Every entry point that takes a user calls
 * checkUser first, and custom paths are checked against their folder before they are read, written
 * or deleted.
 */
package com.calretro.epvweb.server;

import com.calretro.epvweb.shared.EPVUserSettingsData;
import com.calretro.epvweb.shared.EPVUserSettingsService;

import imagemed.imsession.IMEnvBase;
import imagemed.util.Helper;
import imagemed.util.IMProperties;
import imagemed.util.UserPreferences;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
* User settings implementation
 *
 */
public class EPVUserSettingsServiceImpl extends EPVWebLayoutServiceImpl implements EPVUserSettingsService {
    /**
     *  Save user settings for a given user
     * @param user             user
     * @param name             user setting name
     * @param data             user settings
     */
    @Override
    public void saveSettings(String user, String name, EPVUserSettingsData data) {
        // checkUser throws before any file or preference is touched, so a request naming someone
        // other than the signed-in user changes nothing.
        checkUser(user);
        IMProperties props = new IMProperties();
        String file = null;
        // Check for special case FACTORY_DEFAULT we just return
        if (name.equals("FACTORY_DEFAULT")) {
            Helper.ERRORLOG("WARNING attempt to overwrite FACTORY_DEFAULT setting");
            return;
        }

        // The per-computer and custom settings have their own files
        if (name.equals("COMPUTER_DEFAULT")) {
            file = getSettingsDirectoryName(user) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
        } else if (!name.equals("USER_DEFAULT")) {
            String customDir = getSettingsDirectoryName(user) + "/Custom/";
            // A name such as "Night" becomes Custom/Night.rec, while "../x" canonicalises outside
            // Custom/ and is rejected below without writing anything.
            file = customDir + name + ".rec";
            if (!isInsideDirectory(new File(customDir), new File(file))) {
                Helper.ERRORLOG("Invalid settings location: " + file);
                return;
            }
            // The Custom folder is created only after the path passes the check;
            // getSettingsDirectoryName has already created the Settings folder above it.
            new File(customDir).mkdirs();
        }
        // file stays null only for USER_DEFAULT, which skips this block and is written to user
        // preferences instead.
        if (file != null) {
            // Reading first starts from the file's current contents rather than an empty set
            // before the keys below are overwritten.
            props.recRead(file);
            // Numbers and booleans are stored through string concatenation, e.g. a speed of 500.0f
            // becomes "500.0", which loadSettings parses back with Float.parseFloat; HELP_STATE
            // goes under the key DEFAULT_DYNAMIC_HELP.
            props.setProperty("DOUBLE_CLICK_SPEED", "" + data.DOUBLE_CLICK_SPEED);
            props.setProperty("LONG_CLICK_SPEED", "" + data.LONG_CLICK_SPEED);
            props.setProperty("REPORT_AREA_WIDTH", "" + data.REPORT_AREA_WIDTH);
            props.setProperty("DEFAULT_DYNAMIC_HELP", "" + data.HELP_STATE);
            props.setProperty("SHOW_SCANNED_DOCUMENTS", "" + data.SHOW_SCANNED_DOCUMENTS);
            props.setProperty("SHOW_ANNOTATIONS", "" + data.SHOW_ANNOTATIONS);
            props.setProperty("DEFAULT_LINKING", "" + data.DEFAULT_LINKING);
            props.setProperty("ENABLE_WINDOW_OPEN", "" + data.ENABLE_WINDOW_OPEN);
            // Colour strings are stored exactly as received, with no format check.
            props.setProperty("BACKGROUND_COLOR", data.BACKGROUND_COLOR);
            props.setProperty("MENU_COLOR", data.MENU_COLOR);
            props.setProperty("TEXT_COLOR", data.TEXT_COLOR);
            props.setProperty("ANNOTATION_DEFAULT_COLOR", data.ANNOTATION_DEFAULT_COLOR);
            props.setProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", data.ANNOTATION_DEFAULT_SELECTED_COLOR);
            props.setProperty("IMAGE_OVERLAYS_COLOR", data.IMAGE_OVERLAYS_COLOR);
            props.setProperty("LAYOUT_GRID_BACKGROUND", data.LAYOUT_GRID_BACKGROUND);
            props.setProperty("LAYOUT_GRID_MOVEMENT", data.LAYOUT_GRID_MOVEMENT);
            // The early return keeps a profile save from also changing the user's preferences.
            props.recWrite(file);
            return;
        }

        // The user's default settings are stored in user preferences
        UserPreferences prefs = new UserPreferences(user);
        // Loading first starts from the user's stored preferences rather than an empty set.
        prefs.load();

        // The webviewer_ key names differ from the file keys; loadUserSettings and the
        // USER_DEFAULT branch of deleteSettings use the same mapping, so renaming a key means
        // changing all three places.
        prefs.setPreference("webviewer_doubleclick_speed", "" + data.DOUBLE_CLICK_SPEED);
        prefs.setPreference("webviewer_longclick_speed", "" + data.LONG_CLICK_SPEED);
        prefs.setPreference("webviewer_reportarea_size", "" + data.REPORT_AREA_WIDTH);
        prefs.setPreference("webviewer_dynamic_help", "" + data.HELP_STATE);
        prefs.setPreference("webviewer_show_scanned", "" + data.SHOW_SCANNED_DOCUMENTS);
        prefs.setPreference("webviewer_show_annotations", "" + data.SHOW_ANNOTATIONS);
        prefs.setPreference("webviewer_default_linking", "" + data.DEFAULT_LINKING);
        prefs.setPreference("webviewer_enable_window_open", "" + data.ENABLE_WINDOW_OPEN);
        prefs.setPreference("webviewer_background_color", data.BACKGROUND_COLOR);
        prefs.setPreference("webviewer_menu_color", data.MENU_COLOR);
        prefs.setPreference("webviewer_text_color", data.TEXT_COLOR);
        prefs.setPreference("webviewer_annotation_default_color", data.ANNOTATION_DEFAULT_COLOR);
        prefs.setPreference("webviewer_annotation_default_selected_color", data.ANNOTATION_DEFAULT_SELECTED_COLOR);
        prefs.setPreference("webviewer_image_overlays_color", data.IMAGE_OVERLAYS_COLOR);
        prefs.setPreference("webviewer_layout_grid_background", data.LAYOUT_GRID_BACKGROUND);
        prefs.setPreference("webviewer_layout_grid_movement", data.LAYOUT_GRID_MOVEMENT);

        // POPUP_ANIMATION_SPEED is not written here; both load paths read it from the "animations"
        // preference.
        prefs.save();
    }
    /**
     * Save user settings for a current user
     * @param name name of user setting
     * @param data user settings
     */
    @Override
    public void saveSettings(String name, EPVUserSettingsData data) {
        // Passes the signed-in id, so checkUser in the main overload always accepts it.
        saveSettings(getCurrentUserId(), name, data);
    }

    /**
     * Builds settings from the user's preferences and is used both for USER_DEFAULT and as the
     * fallback when loadSettings has no profile file to read. There are no defaults here, so a
     * numeric preference that is not a number makes parseFloat or parseInt throw
     * NumberFormatException out of this method.
     */
    private EPVUserSettingsData loadUserSettings(String user, String name) {
        EPVUserSettingsData ret = new EPVUserSettingsData();

        UserPreferences prefs = new UserPreferences(user);
        prefs.load();
        ret.DOUBLE_CLICK_SPEED = Float.parseFloat(prefs.getPreference("webviewer_doubleclick_speed"));
        ret.LONG_CLICK_SPEED = Float.parseFloat(prefs.getPreference("webviewer_longclick_speed"));
        // Animation speed comes from the general "animations" preference, not from a webviewer_
        // key.
        ret.POPUP_ANIMATION_SPEED = Integer.parseInt(prefs.getPreference("animations"));
        ret.REPORT_AREA_WIDTH = Integer.parseInt(prefs.getPreference("webviewer_reportarea_size"));

        // This option may be saved as boolean - convert it
        try {
            // The stored value may be "true" or "false" as well as a number: "true" gives 2,
            // "false" gives 0, and "1" gives 1. NumberFormatException extends
            // IllegalArgumentException, so a value such as "abc" lands in the catch and gives 2.
            String help = prefs.getPreference("webviewer_dynamic_help");
            if (help.equals("true"))
                ret.HELP_STATE = 2;
            else if (help.equals("false"))
                ret.HELP_STATE = 0;
            else
                ret.HELP_STATE = Integer.parseInt(help);
        } // An invalid value falls back to 2
        catch (IllegalArgumentException e) {
            ret.HELP_STATE = 2;
        }

        // The comparison is exact and case-sensitive, so any value other than "true", including
        // "TRUE", reads as false.
        ret.SHOW_SCANNED_DOCUMENTS = prefs.getPreference("webviewer_show_scanned").equals("true");
        ret.SHOW_ANNOTATIONS = prefs.getPreference("webviewer_show_annotations").equals("true");
        ret.DEFAULT_LINKING = prefs.getPreference("webviewer_default_linking").equals("true");
        ret.ENABLE_WINDOW_OPEN = prefs.getPreference("webviewer_enable_window_open").equals("true");

        ret.BACKGROUND_COLOR = prefs.getPreference("webviewer_background_color");
        ret.MENU_COLOR = prefs.getPreference("webviewer_menu_color");
        ret.TEXT_COLOR = prefs.getPreference("webviewer_text_color");
        ret.ANNOTATION_DEFAULT_COLOR = prefs.getPreference("webviewer_annotation_default_color");
        ret.ANNOTATION_DEFAULT_SELECTED_COLOR = prefs.getPreference("webviewer_annotation_default_selected_color");
        ret.IMAGE_OVERLAYS_COLOR = prefs.getPreference("webviewer_image_overlays_color");
        ret.LAYOUT_GRID_BACKGROUND = prefs.getPreference("webviewer_layout_grid_background");
        ret.LAYOUT_GRID_MOVEMENT = prefs.getPreference("webviewer_layout_grid_movement");

        return ret;
    }
    /**
     *  Load user settings for a given user
     * @param user             user
     * @param name             user setting name
     * @return Structure containing user settings
     */
    @Override
    public EPVUserSettingsData loadSettings(String user, String name) {
        // The user check comes before the USER_DEFAULT shortcut, so even preference reads are
        // limited to the signed-in user.
        checkUser(user);
        EPVUserSettingsData ret = new EPVUserSettingsData();

        if (name.equals("USER_DEFAULT"))
            return loadUserSettings(user, name);

        IMProperties props = new IMProperties();
        String file = null;

        if (name.equals("COMPUTER_DEFAULT")) {
            // Keying the file on the client address lets one user keep a different
            // COMPUTER_DEFAULT on each machine they sign in from.
            String clientIp = getThreadLocalRequest().getRemoteAddr();
            file = getSettingsDirectoryName(user) + "/" + clientIp + ".rec";
        } else if (name.equals("FACTORY_DEFAULT")) {
            // The shared factory file is created on first read, so later calls find it and skip
            // creation.
            file = IMEnvBase.getEnv("USERS_DATA") + "/WebViewerSettings.rec";
            if (!isFileExists(file))
                createFactorySettings();
        } else {
            String customDir = getSettingsDirectoryName(user) + "/Custom/";
            file = customDir + name + ".rec";
            // A rejected custom name is logged and answered with the USER_DEFAULT values rather
            // than an error.
            if (!isInsideDirectory(new File(customDir), new File(file))) {
                // Sanity check
                Helper.ERRORLOG("strange request for " + user + " user settings:" + name);
                return loadUserSettings(user, name);
            }
        }

        // A COMPUTER_DEFAULT or custom profile that was never saved falls back to user
        // preferences. For FACTORY_DEFAULT the file was just created above, so this normally
        // passes.
        if (!isFileExists(file))
            return loadUserSettings(user, name);

        // Animation speed is taken from the user preferences
        UserPreferences prefs = new UserPreferences(user);
        prefs.load();
        // Profile files written by saveSettings carry no animation speed, so it is always taken
        // from preferences, even for FACTORY_DEFAULT.
        ret.POPUP_ANIMATION_SPEED = Integer.parseInt(prefs.getPreference("animations"));

        props.recRead(file);

        // The fallback for each missing key matches what createFactorySettings writes for the
        // numeric, boolean and colour keys; for help, a missing key gives 2, while the factory
        // file stores "false", which reads as 0.
        ret.DOUBLE_CLICK_SPEED = Float.parseFloat(props.getProperty("DOUBLE_CLICK_SPEED", "500.0"));
        ret.LONG_CLICK_SPEED = Float.parseFloat(props.getProperty("LONG_CLICK_SPEED", "500.0"));
        ret.REPORT_AREA_WIDTH = Integer.parseInt(props.getProperty("REPORT_AREA_WIDTH", "30"));

        // This option may be saved as boolean - convert it
        String help = props.getProperty("DEFAULT_DYNAMIC_HELP", "2");
        // The conversion matches loadUserSettings, but without a catch, so a non-numeric value
        // such as "abc" throws NumberFormatException to the caller instead of falling back to 2.
        if (help.equals("true"))
            ret.HELP_STATE = 2;
        else if (help.equals("false"))
            ret.HELP_STATE = 0;
        else
            ret.HELP_STATE = Integer.parseInt(help);
        // Booleans follow the same exact "true" comparison as loadUserSettings, with the given
        // default used only when the key is absent.
        ret.SHOW_SCANNED_DOCUMENTS = props.getProperty("SHOW_SCANNED_DOCUMENTS", "true").equals("true");
        ret.SHOW_ANNOTATIONS = props.getProperty("SHOW_ANNOTATIONS", "false").equals("true");
        ret.DEFAULT_LINKING = props.getProperty("DEFAULT_LINKING", "true").equals("true");
        ret.ENABLE_WINDOW_OPEN = props.getProperty("ENABLE_WINDOW_OPEN", "false").equals("true");

        ret.BACKGROUND_COLOR = props.getProperty("BACKGROUND_COLOR", "#000000");
        ret.MENU_COLOR = props.getProperty("MENU_COLOR", "#4c4c4c");
        ret.TEXT_COLOR = props.getProperty("TEXT_COLOR", "#ffffff");
        ret.ANNOTATION_DEFAULT_COLOR = props.getProperty("ANNOTATION_DEFAULT_COLOR", "#00ffd8");
        ret.ANNOTATION_DEFAULT_SELECTED_COLOR = props.getProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", "#ffffff");
        ret.IMAGE_OVERLAYS_COLOR = props.getProperty("IMAGE_OVERLAYS_COLOR", "#00ffd8");
        ret.LAYOUT_GRID_BACKGROUND = props.getProperty("LAYOUT_GRID_BACKGROUND", "#b2b2b2");
        ret.LAYOUT_GRID_MOVEMENT = props.getProperty("LAYOUT_GRID_MOVEMENT", "#4c4c4c");


        // Logs every load that reads a profile file, including the help state; loads that fall
        // back to preferences return earlier and are not logged here.
        Helper.ERRORLOG("settings " + name + " loaded for " + user + " " + ret.HELP_STATE);

        return ret;
    }

    /**
     * Load user settings for a given user and return as string to be used with URL Load API
     * @param userId           user
     * @param name             user setting name
     * @return string containing user settings
     */
    public String loadSettingsUrl(String userId, String name) {
        // Goes through loadSettings, so the same user check and preference fallbacks apply.
        EPVUserSettingsData settings = loadSettings(userId, name);
        String ret = "";

        // Each entry is written as NAME:value followed by a newline, e.g.
        // "DOUBLE_CLICK_SPEED:500.0\n"; floats print with a decimal point and booleans as true or
        // false.
        ret += "ANNOTATION_DEFAULT_COLOR:" + settings.ANNOTATION_DEFAULT_COLOR + "\n";
        ret += "ANNOTATION_DEFAULT_SELECTED_COLOR:" + settings.ANNOTATION_DEFAULT_SELECTED_COLOR + "\n";
        ret += "BACKGROUND_COLOR:" + settings.BACKGROUND_COLOR + "\n";
        ret += "DOUBLE_CLICK_SPEED:" + settings.DOUBLE_CLICK_SPEED + "\n";
        ret += "HELP_STATE:" + settings.HELP_STATE + "\n";
        ret += "IMAGE_OVERLAYS_COLOR:" + settings.IMAGE_OVERLAYS_COLOR + "\n";
        ret += "LAYOUT_GRID_BACKGROUND:" + settings.LAYOUT_GRID_BACKGROUND + "\n";
        ret += "LAYOUT_GRID_MOVEMENT:" + settings.LAYOUT_GRID_MOVEMENT + "\n";
        ret += "LONG_CLICK_SPEED:" + settings.LONG_CLICK_SPEED + "\n";
        ret += "MENU_COLOR:" + settings.MENU_COLOR + "\n";
        ret += "POPUP_ANIMATION_SPEED:" + settings.POPUP_ANIMATION_SPEED + "\n";
        ret += "REPORT_AREA_WIDTH:" + settings.REPORT_AREA_WIDTH + "\n";
        ret += "TEXT_COLOR:" + settings.TEXT_COLOR + "\n";
        ret += "DEFAULT_LINKING:" + settings.DEFAULT_LINKING + "\n";
        ret += "SHOW_ANNOTATIONS:" + settings.SHOW_ANNOTATIONS + "\n";

        return ret;
    }

    /**
     * Load user settings for current user
     * @param name name of user setting
     * @return Structure containing user settings
     */
    @Override
    public EPVUserSettingsData loadSettings(String name) {
        // Passes the signed-in id, so the user check in the main overload always accepts it.
        return loadSettings(getCurrentUserId(), name);
    }

    // Create the factory settings file with default values
    private void createFactorySettings() {
        IMProperties props = new IMProperties();
        // This is the same path loadSettings and deleteSettings use for FACTORY_DEFAULT, so a
        // value written here is what both of them read.
        String file = IMEnvBase.getEnv("USERS_DATA") + "/WebViewerSettings.rec";
        props.recRead(file);

        props.setProperty("DOUBLE_CLICK_SPEED", "500.0");
        props.setProperty("LONG_CLICK_SPEED", "500.0");
        props.setProperty("REPORT_AREA_WIDTH", "30");
        // Help is stored as "false", which both loaders turn into HELP_STATE 0.
        props.setProperty("DEFAULT_DYNAMIC_HELP", "false");
        props.setProperty("SHOW_SCANNED_DOCUMENTS", "true");
        props.setProperty("SHOW_ANNOTATIONS", "false");
        props.setProperty("DEFAULT_LINKING", "true");
        props.setProperty("ENABLE_WINDOW_OPEN", "false");
        props.setProperty("BACKGROUND_COLOR", "#000000");
        props.setProperty("MENU_COLOR", "#4c4c4c");
        props.setProperty("TEXT_COLOR", "#ffffff");
        props.setProperty("ANNOTATION_DEFAULT_COLOR", "#00ffd8");
        props.setProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", "#ffffff");
        props.setProperty("IMAGE_OVERLAYS_COLOR", "#00ffd8");
        props.setProperty("LAYOUT_GRID_BACKGROUND", "#b2b2b2");
        props.setProperty("LAYOUT_GRID_MOVEMENT", "#4c4c4c");

        // Once this file is written, isFileExists returns true for it and later calls no longer
        // recreate it.
        props.recWrite(file);
    }
    /**
     * Copies each settings key from one profile file into another, reading the target first so it
     * starts from its current contents; if the source file is missing, it logs and returns without
     * writing. It also copies POPUP_ANIMATION_SPEED, which none of the other writers set.
     */
    private void copy(String from, String to)
    {
        if( !isFileExists(from) ) {
            Helper.ERRORLOG("Missing file for copying: " + from);
            return;
        }
        IMProperties fromp = new IMProperties();
        IMProperties top = new IMProperties();
        fromp.recRead(from);
        top.recRead(to);

        top.setProperty("DOUBLE_CLICK_SPEED", fromp.getProperty("DOUBLE_CLICK_SPEED"));
        top.setProperty("LONG_CLICK_SPEED", fromp.getProperty("LONG_CLICK_SPEED"));
        top.setProperty("POPUP_ANIMATION_SPEED", fromp.getProperty("POPUP_ANIMATION_SPEED"));
        top.setProperty("REPORT_AREA_WIDTH", fromp.getProperty("REPORT_AREA_WIDTH"));
        top.setProperty("DEFAULT_DYNAMIC_HELP", fromp.getProperty("DEFAULT_DYNAMIC_HELP"));
        top.setProperty("SHOW_SCANNED_DOCUMENTS", fromp.getProperty("SHOW_SCANNED_DOCUMENTS"));
        top.setProperty("SHOW_ANNOTATIONS", fromp.getProperty("SHOW_ANNOTATIONS"));
        top.setProperty("DEFAULT_LINKING", fromp.getProperty("DEFAULT_LINKING"));
        top.setProperty("ENABLE_WINDOW_OPEN", fromp.getProperty("ENABLE_WINDOW_OPEN"));
        top.setProperty("BACKGROUND_COLOR", fromp.getProperty("BACKGROUND_COLOR"));
        top.setProperty("MENU_COLOR", fromp.getProperty("MENU_COLOR"));
        top.setProperty("TEXT_COLOR", fromp.getProperty("TEXT_COLOR"));
        top.setProperty("ANNOTATION_DEFAULT_COLOR", fromp.getProperty("ANNOTATION_DEFAULT_COLOR"));
        top.setProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", fromp.getProperty("ANNOTATION_DEFAULT_SELECTED_COLOR"));
        top.setProperty("IMAGE_OVERLAYS_COLOR", fromp.getProperty("IMAGE_OVERLAYS_COLOR"));
        top.setProperty("LAYOUT_GRID_BACKGROUND", fromp.getProperty("LAYOUT_GRID_BACKGROUND"));
        top.setProperty("LAYOUT_GRID_MOVEMENT", fromp.getProperty("LAYOUT_GRID_MOVEMENT"));

        top.recWrite(to);
    }

    /**
     * Delete user settings
     * @param user user
     * @param name name of the user setting
     */
    @Override
    public void deleteSettings(String user, String name) {
        // Throws for any user other than the signed-in one before anything is deleted.
        checkUser(user);
        // Check for special case FACTORY_DEFAULT we cannot delete it
        if (name.equals("FACTORY_DEFAULT")) {
            Helper.ERRORLOG("WARNING attempt to delete FACTORY_DEFAULT user setting");
            return;
        }

        String file = null;

        // Check for predefined setting names
        if (name.equals("USER_DEFAULT")) {
            // Reset user preferences to the factory settings, creating them if missing
            file = IMEnvBase.getEnv("USERS_DATA") + "/WebViewerSettings.rec";
            // Creating the factory file when it is missing means the reset below always has a
            // source file to read.
            if( !isFileExists(file) )
                createFactorySettings();
            IMProperties props = new IMProperties();
            props.recRead(file);

            UserPreferences prefs = new UserPreferences(user);
            prefs.load();

            // Each preference takes the factory file's value, or the built-in fallback when the
            // key is absent; help falls back to "false" here, while loadSettings falls back to
            // "2".
            prefs.setPreference("webviewer_doubleclick_speed", props.getProperty("DOUBLE_CLICK_SPEED", "500.0"));
            prefs.setPreference("webviewer_longclick_speed", props.getProperty("LONG_CLICK_SPEED", "500.0"));
            prefs.setPreference("webviewer_reportarea_size", props.getProperty("REPORT_AREA_WIDTH", "30"));
            prefs.setPreference("webviewer_dynamic_help", props.getProperty("DEFAULT_DYNAMIC_HELP", "false"));
            prefs.setPreference("webviewer_show_scanned", props.getProperty("SHOW_SCANNED_DOCUMENTS", "true"));
            prefs.setPreference("webviewer_show_annotations", props.getProperty("SHOW_ANNOTATIONS", "false"));
            prefs.setPreference("webviewer_default_linking", props.getProperty("DEFAULT_LINKING", "true"));
            prefs.setPreference("webviewer_enable_window_open", props.getProperty("ENABLE_WINDOW_OPEN", "false"));
            prefs.setPreference("webviewer_background_color", props.getProperty("BACKGROUND_COLOR", "#000000"));
            prefs.setPreference("webviewer_menu_color", props.getProperty("MENU_COLOR", "#4c4c4c"));
            prefs.setPreference("webviewer_text_color", props.getProperty("TEXT_COLOR", "#ffffff"));
            prefs.setPreference("webviewer_annotation_default_color", props.getProperty("ANNOTATION_DEFAULT_COLOR", "#00ffd8"));
            prefs.setPreference("webviewer_annotation_default_selected_color", props.getProperty("ANNOTATION_DEFAULT_SELECTED_COLOR", "#ffffff"));
            prefs.setPreference("webviewer_image_overlays_color", props.getProperty("IMAGE_OVERLAYS_COLOR", "#00ffd8"));
            prefs.setPreference("webviewer_layout_grid_background", props.getProperty("LAYOUT_GRID_BACKGROUND", "#b2b2b2"));
            prefs.setPreference("webviewer_layout_grid_movement", props.getProperty("LAYOUT_GRID_MOVEMENT", "#4c4c4c"));

            // After this save, loading USER_DEFAULT returns the factory values, so "deleting" the
            // user profile means resetting it rather than removing it.
            prefs.save();
        } else if (name.equals("COMPUTER_DEFAULT")) {
            // Builds the same file name as saveSettings for COMPUTER_DEFAULT, based on the current
            // request's remote address.
            file = getSettingsDirectoryName(user) + "/" + getThreadLocalRequest().getRemoteAddr() + ".rec";
            File f = new File(file);
            // Deletion goes ahead only if the canonical path lies under USERS_DATA.
            if (!isInsideDirectory(new File(IMEnvBase.getEnv("USERS_DATA") + "/"), f)) {
                Helper.ERRORLOG("Invalid settings location: " + file);
                return;
            }
            // File.delete also returns false when the file does not exist, so deleting a profile
            // that was never saved just logs a failure.
            if (!f.delete())
                Helper.ERRORLOG("Failed to delete settings: " + file);
        } else {
            String customDir = getSettingsDirectoryName(user) + "/Custom/";
            file = customDir + name + ".rec";
            File f = new File(file);
            // Both checks must pass: the path must lie under USERS_DATA and under this user's
            // Custom folder, so a name such as "../x" that escapes Custom/ is refused.
            if (!isInsideDirectory(new File(IMEnvBase.getEnv("USERS_DATA") + "/"), f)
                    || !isInsideDirectory(new File(customDir), f)) {
                Helper.ERRORLOG("Invalid settings location: " + file);
                return;
            }
            if (!f.delete())
                Helper.ERRORLOG("Failed to delete settings: " + file);
        }
    }

    /**
     *  Delete user settings for a current user
     * @param name           user setting name
     */
    @Override
    public void deleteSettings(String name)  {
        // Passes the signed-in id, so the user check in the main overload always accepts it.
        deleteSettings(getCurrentUserId(), name);
    }
    /**
     * Return true or false depending on file existence
     * @param path full path to the file
     * @return  true or false
     */
    private boolean isFileExists(String path) {
        // File.exists does not throw IOException; the catch covers runtime exceptions such as
        // SecurityException, or NullPointerException from a null path, and reports them as a
        // missing file.
        try {
            File f = new File(path);
            if (!f.exists())
                return false;
            return true;
        } catch (Exception exc) {
            Helper.ERRORLOG("isFileExists exception happened:" + exc.getLocalizedMessage());
            exc.printStackTrace();
        }
        return false;
    }
    // Return true if the file resolves to a location below the given directory
    private boolean isInsideDirectory(File dir, File f) {
        try {
            // Canonical paths resolve "." and ".." parts and symbolic links before comparing, so a
            // name with ".." is judged by where it really leads.
            String base = dir.getCanonicalPath();
            // The trailing separator stops a sibling sharing a prefix from matching: with base
            // ".../Settings/Custom/", the path ".../Settings/CustomX/a.rec" fails startsWith.
            if (!base.endsWith(File.separator))
                base += File.separator;
            return f.getCanonicalPath().startsWith(base);
        } catch (IOException exc) {
            Helper.ERRORLOG("Cannot resolve path: " + exc.getLocalizedMessage());
            // A path that cannot be resolved is treated as outside, so every caller refuses to use
            // it.
            return false;
        }
    }
    // Only the signed-in user's settings may be read, written or listed
    private void checkUser(String user) {
        // The comparison is an exact string match with the signed-in id; a null user throws
        // NullPointerException from equals.
        if (!user.equals(getCurrentUserId()))
            throw new IllegalArgumentException("Settings of another user requested: " + user);
    }
    // Return setting directory and create it if does not exists
    private String getSettingsDirectoryName(String username) {
        // The per-user Settings folder and any missing parents are created on every call; the path
        // is returned without a trailing slash, so callers add "/".
        String returnName = IMEnvBase.getEnv("USERS_DATA") + "/" + username + "/Settings";
        new File(returnName).mkdirs();
        return returnName;
    }

    /**
     * Return list of user settings available for a given user
     * @param user        user
     * @return            expected list of settings for a user
     */
    @Override
    public ArrayList<String> getSavedSettingsList(String user) {
        checkUser(user);
        ArrayList<String> ret = new ArrayList<String>();
        // The three built-in names are always listed first, whether or not their files exist.
        ret.add("FACTORY_DEFAULT");
        ret.add("USER_DEFAULT");
        ret.add("COMPUTER_DEFAULT");

        String file = getSettingsDirectoryName(user) + "/Custom/";
        File f = new File(file);
        // Creating Custom first ensures the folder exists before it is listed.
        f.mkdirs();
        ArrayList<String> names = new ArrayList<String>(Arrays.asList(f.list()));
        for (int i = 0; i < names.size(); i++) {
            // Everything from the last dot onward is cut, so "Night.rec" gives "Night" and
            // "a.b.rec" gives "a.b", matching the name + ".rec" form saveSettings writes.
            ret.add(names.get(i).substring(0, names.get(i).lastIndexOf(".")));
        }
        return ret;
    }
    /**
     *  Return list of settings available for current user
     * @return            expected list of settings
     */
    @Override
    public ArrayList<String> getSavedSettingsList() {
        // Passes the signed-in id, so the user check in the main overload always accepts it.
        return getSavedSettingsList(getCurrentUserId());
    }
}
