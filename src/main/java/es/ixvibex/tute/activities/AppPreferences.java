/*
 * Keeps a launch counter and a rated flag in one private SharedPreferences file. Every getInstance
 * call wraps a new handle on that same file, so all instances read and write the same values.
 */
package es.ixvibex.tute.activities;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * How often the app has been launched, and whether the user has rated it, kept in the app's
 * preferences.
 */
public class AppPreferences {
    private static final String PREFERENCES = "AppPreferences";
    private static final String LAUNCH_COUNT = "launchCount";
    private static final String APP_RATE = "appRate";

    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    public void incrementLaunchCount() {
        // commit writes before returning, so a read right after sees the new count. With no stored
        // count the first call stores 1.
        preferences.edit().putInt(LAUNCH_COUNT, getLaunchCount() + 1).commit();
    }

    public int getLaunchCount() {
        return preferences.getInt(LAUNCH_COUNT, 0);
    }

    public boolean getAppRate() {
        return preferences.getBoolean(APP_RATE, false);
    }
}
