/*
 * Initialises shared app state at startup: stores the application context for static access, sets
 * the server host and seeds notification preferences. Other code reads the public static fields
 * directly, so host stays null until onCreate runs.
 */
package es.ixvibex.tute;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

public class CustomApplication extends Application {
    public static String host;
    public static String ws_host = "wss://tute.example:8020/ws/";
    public static String csrfToken = "";
    public static boolean loggedIn = false;

    public static int numNotifications = 0;

    /**
     * Set in onCreate; getCustomAppContext returns null if called before then.
     */
    private static Context context;

    @Override
    public void onCreate() {
        CustomApplication.context = getApplicationContext();

        host = "https://tute.example";

        SharedPreferences settings = getSharedPreferences("notifications", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Each key is written only when missing, so a value the user turned off stays off.
        if (!settings.contains("resultNotifications")) {
            editor.putBoolean("resultNotifications", true);
        }
        if (!settings.contains("commentNotifications")) {
            editor.putBoolean("commentNotifications", true);
        }
        if (!settings.contains("startNotifications")) {
            editor.putBoolean("startNotifications", true);
        }
        // commit writes synchronously, so the defaults are stored before onCreate returns.
        editor.commit();
    }

    public static Context getCustomAppContext() {
        return CustomApplication.context;
    }

    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";

    public static int GENERAL_TRACKER = 0;


    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
}
