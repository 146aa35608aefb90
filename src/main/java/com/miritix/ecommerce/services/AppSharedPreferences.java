/*
 * Wraps one private Android SharedPreferences file, opened through the App instance, behind a
 * lazily created singleton that every caller shares. Writes go through save and delete, which each
 * take a fresh editor and commit synchronously. Reads pull from getAll and cast to whatever type
 * the caller expects. clearAllData wipes the file and then writes back the credential and setting
 * pairs the caller chose to keep. Key names used elsewhere are declared as constants at the end.
 */
package com.miritix.ecommerce.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.miritix.ecommerce.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class AppSharedPreferences {

    @SuppressWarnings("unused")
    private static final String TAG = "SharedPrefsHelper";

    private static final String sharedPreferencesName = "aplus-ecommerce";

    /**
     * Synchronized so that two threads cannot both see null and build separate wrappers; the first
     * call needs App.getInstance() to be ready.
     */
    public static synchronized AppSharedPreferences getInstance() {
        if (instance == null) {
            instance = new AppSharedPreferences();
        }
        return instance;
    }

    private static AppSharedPreferences instance;
    private SharedPreferences sharedPreferences;

    private AppSharedPreferences() {
        sharedPreferences = App.getInstance().getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    public void delete(String key) {
        // Checking first skips an editor and commit when the key is absent.
        if (sharedPreferences.contains(key)) {
            getEditor().remove(key).commit();
        }
    }

    @SuppressWarnings("unchecked")
    public void save(String key, Object value) {
        SharedPreferences.Editor editor = getEditor();
        // A null value matches no branch, so the commit writes nothing and any existing entry
        // stays. Any other unsupported type throws before commit.
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof String) {
            editor.putString(key, ((String) value));
        } else if (value instanceof Enum) {
            // Enums are stored by toString, so reading the key back yields a String, not the enum.
            editor.putString(key, value.toString());
        } else if (value instanceof ArrayList) {
            // Elements must be Strings. Duplicates and order are lost, e.g. ["a","b","a"] is
            // stored as the set {"a","b"}.
            editor.putStringSet(key, new HashSet<>((ArrayList<String>) value));
        } else if (value != null) {
            throw new RuntimeException("Attempting to save non-supported preference");
        }

        editor.commit();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked here, so a type mismatch shows up as a ClassCastException at the
        // caller's assignment. A missing key returns null.
        return (T) sharedPreferences.getAll().get(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        T t = (T) sharedPreferences.getAll().get(key);
        // The default is returned only when the key is absent, e.g. get(tokenFieldName, "") with
        // no token gives "".
        return t != null ? t : defaultValue;
    }

    public Map<String, ?> get() {
        return sharedPreferences.getAll();
    }

    public boolean has(String key) {
        return sharedPreferences.contains(key);
    }

    // Clears everything, restoring token/alias and global setting/access afterwards unless asked to clear them too.
    public void clearAllData(boolean clearCredentials, boolean clearSettings) {
        String token = null, alias = null, globalSetting = null, currentAccess = null;

        Log.wtf(getClass().getName(), "Clear all data!");

        SharedPreferences.Editor editor = getEditor();

        // Values are read before the clear because clear removes them.
        if (!clearCredentials) {
            token = get(AppSharedPreferences.tokenFieldName, "");
            alias = get(AppSharedPreferences.aliasFieldName, "");
        }

        if (!clearSettings) {
            globalSetting = get(AppSharedPreferences.globalSettingJSONString, "");
            currentAccess = get(AppSharedPreferences.currentAccessJSONString, "");
        }

        // The clear commits before the restore, since each save takes its own new editor.
        editor.clear().commit();

        // Pairs are restored only together, and an empty string counts as absent: a token with an
        // empty alias restores neither.
        if (token != null && !token.equals("") && alias != null && !alias.equals("")) {
            save(AppSharedPreferences.tokenFieldName, token);
            save(AppSharedPreferences.aliasFieldName, alias);
        }
        if (globalSetting != null && !globalSetting.equals("") && currentAccess != null && !currentAccess.equals("")) {
            save(AppSharedPreferences.globalSettingJSONString, globalSetting);
            save(AppSharedPreferences.currentAccessJSONString, currentAccess);
        }
    }

    private SharedPreferences.Editor getEditor() {
        return sharedPreferences.edit();
    }

    public final static String tokenFieldName = "token";
    public final static String aliasFieldName = "alias";

    public final static String menuFieldName = "menu";
    public final static String accessFieldName = "access";
    public final static String settingFieldName = "setting";
    public final static String applicationAccessFieldName = "application_access";
    public final static String applicationMenusFieldName = "application_menu";
    public final static String applicationStructureFieldName ="application_structure";

    public final static String currentLoginJSONString = "current_login";
    public final static String globalSettingJSONString = "global_setting";
    public final static String currentSettingJSONString = "current_setting";
    public final static String currentAccessJSONString = "current_access";
    public final static String currentApplicationAccessJSONString = "current_application_access";

    // current username saving
    public final static String currentUsernameFieldName = "current_username";
    public final static String currentUserSelectedSiteJSONString = "current_user_site";

    /**
     * Same key string as applicationStructureFieldName, so both constants address one stored
     * entry.
     */
    public final static String applicationStructureJSONString = "application_structure"; //application structure
    public final static String applicationSettingNotificationItem = "application_notification";

    public final static String currentApplicationLastNotificationTime = "current_application_last_notification_time";
}
