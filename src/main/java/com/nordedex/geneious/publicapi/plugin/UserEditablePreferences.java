package com.nordedex.geneious.publicapi.plugin;

import java.util.prefs.Preferences;

/**
 * Advanced settings that the user may edit by name. A setting that is asked for and not yet present is stored with
 * its default value, so that every setting the program uses can be found and changed.
 */
public final class UserEditablePreferences {

    private UserEditablePreferences() {
    }

    private static Preferences getPreferences() {
        // Settings are kept per user, in a child node named "UserEditablePreferences" of this
        // package's node.
        return Preferences.userNodeForPackage(UserEditablePreferences.class).node("UserEditablePreferences");
    }

    /**
     * @return the setting's value; if it is not present (or not a number) it is first set to {@code defaultValue}
     */
    public static int getIntSettingIfNotPresent(String key, int defaultValue) {
        Preferences preferences = getPreferences();
        String stored = preferences.get(key, null);
        if (stored != null) {
            try {
                // Surrounding spaces are allowed, so " 42 " reads as 42; "4.2" or an empty value
                // falls through to the default.
                return Integer.parseInt(stored.trim());
            } catch (NumberFormatException e) {
                // not a number: replaced by the default below
            }
        }
        // Writing the default makes the setting appear for editing, and overwrites a stored value
        // that isn't a number.
        preferences.putInt(key, defaultValue);
        return defaultValue;
    }

    /**
     * @return the setting's value; if it is not present (or not "true"/"false") it is first set to {@code defaultValue}
     */
    public static boolean getBooleanSettingIfNotPresent(String key, boolean defaultValue) {
        Preferences preferences = getPreferences();
        String stored = preferences.get(key, null);
        // Case is ignored, so "TRUE" reads as true; anything else, including no value, is replaced
        // by the default.
        if ("true".equalsIgnoreCase(stored) || "false".equalsIgnoreCase(stored)) {
            return Boolean.parseBoolean(stored);
        }
        preferences.putBoolean(key, defaultValue);
        return defaultValue;
    }
}
