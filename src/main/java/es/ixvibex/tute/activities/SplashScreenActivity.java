/*
 * Starts the app: onCreate initializes Firebase, registers the device for push messages when
 * needed, and tries an automatic login with the credentials saved under "LoggedUser". With regType
 * "email" these go to /api/login/; an "OK" answer sets the logged-in flag and fetches
 * notifications, then reruns the registration check and opens HomeActivity. Without saved
 * credentials a timer opens HomeActivity after SPLASH_SCREEN_DELAY. Registration stores the device
 * id and Firebase token, sends them to /api/register_android_device/, and its answer also opens
 * HomeActivity; startHomeActivity ignores calls once finishing.
 */
package es.ixvibex.tute.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is a simple splash screen activity to show a logo when the app is loading for the first time.
 */
public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Used only on the path with no saved login: 2000 ms before HomeActivity opens.
     */
    private final static long SPLASH_SCREEN_DELAY = 2000; //time to display the splash screen in ms

    Context context;

    static final String TAG = "tute GCM";

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Key of the device id in the LoginActivity-named preferences; RegisterActivity reads it for a
     * new account and clears it when a different user registers.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Key of the Firebase token last stored; startGCMServices compares it with the current token
     * to decide whether to register again.
     */
    public static final String PROPERTY_OLD_REG_ID = "old_registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code given to the Play Services error dialog.
     */
    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    String SENDER_ID = "YOUR_SENDER_ID";

    String regid;
    String old_reg_id;

    AtomicInteger msgId = new AtomicInteger();
    String regType;
    String screenName;
    String accessToken;
    String accessTokenSecret;


    /**
     * Logs on an "OK" status; a body without "status" or a failed request clears loggedIn, shows
     * the login toast and opens HomeActivity.
     */
    JsonHttpResponseHandler csrfToken = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    Log.d("DEBUG", "Success registration");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CustomApplication.loggedIn = false;
                Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
                startHomeActivity();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            CustomApplication.loggedIn = false;
            t.printStackTrace();
            Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
            startHomeActivity();
        }
    };

    /**
     * Answer to the /api/login/ post from tryAutomaticLogin; on "OK" HomeActivity is not opened
     * here but after the notifications answer.
     */
    JsonHttpResponseHandler automaticLogin = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    CustomApplication.loggedIn = true;
                    getNotifications();
                } else {
                    CustomApplication.loggedIn = false;
                    Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
                    startHomeActivity();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                CustomApplication.loggedIn = false;
                Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
                startHomeActivity();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            CustomApplication.loggedIn = false;
            t.printStackTrace();
            Toast.makeText(SplashScreenActivity.this, "No se ha podido hacer login con las credenciales guardadas.", Toast.LENGTH_LONG).show();
            startHomeActivity();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
            // Failures with a JSON body go through the String overload with a null body, so they
            // also clear loggedIn and open HomeActivity.
            onFailure(statusCode, headers, (String) null, t);
        }
    };

    /**
     * Both success and failure rerun startGCMServices before opening HomeActivity, so the
     * registration check runs again after a login.
     */
    JsonHttpResponseHandler loadNotifications = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            startGCMServices();
            try {
                if (response.getString("status").equals("OK")) {
                    // A missing key or a non-array value throws and leaves numNotifications
                    // unchanged; HomeActivity still opens below.
                    CustomApplication.numNotifications = ((JSONArray)response.get("notifications")).length();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            startHomeActivity();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
            onFailure(statusCode, headers, (String) null, t);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            startGCMServices();
            startHomeActivity();
        }
    };

    JsonHttpResponseHandler registerAndroidDevice = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // HomeActivity opens before the status is read; topics are subscribed only on "OK",
            // and a missing status is only logged.
            startHomeActivity();
            try {
                if (response.getString("status").equals("OK")) {
                    Log.d("DEBUG", "Success registration");
                    FirebaseMessaging.getInstance().subscribeToTopic("news");
                    FirebaseMessaging.getInstance().subscribeToTopic("tournaments");
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            startHomeActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //remove the title bar on top
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //show the splash screen
        setContentView(R.layout.splash_screen);

        // Firebase must be initialized before FirebaseInstanceId and FirebaseMessaging are used
        // below and in the handlers.
        FirebaseApp.initializeApp(this);
        // The returned token is discarded here; startGCMServices and registerInBackground read it
        // again.
        FirebaseInstanceId.getInstance().getToken();

        // The registration check and the login below proceed independently; either answer may
        // reach startHomeActivity first.
        this.startGCMServices(); // Google cloud messages

        tryAutomaticLogin();
    }

    protected void tryAutomaticLogin() {
        SharedPreferences loginSharedPreferences = getSharedPreferences("LoggedUser", Activity.MODE_PRIVATE);
        // Only "email" sends a request; a saved regType with any other value neither posts nor
        // schedules the timer, so HomeActivity then opens only through a device registration
        // answer.
        String regType = loginSharedPreferences.getString("regType", null);
        if (regType != null) {
            if (regType.equals("email")) {
                RequestParams params = new RequestParams();
                params.put("username", loginSharedPreferences.getString("username", ""));
                params.put("password", loginSharedPreferences.getString("password", ""));
                GuinyoteApiClient.getInstance().post("/api/login/", params, automaticLogin);
            }
        } else {
            //no login credentials saved, we go directly to the main activity after SPLASH_SCREEN_DELAY ms
            final Timer timer = new Timer();
            // The task runs on the Timer's own thread, calls startHomeActivity, then cancels the
            // timer so its thread ends.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    startHomeActivity();
                    timer.cancel();
                }
            };
            timer.schedule(task, SPLASH_SCREEN_DELAY);
        }
    }

    public void getNotifications() {
        RequestParams params = new RequestParams();
        // Sent with no parameters; the answer goes to loadNotifications.
        GuinyoteApiClient.getInstance().get("/api/get_notifications/", params, loadNotifications);
    }

    public void startGCMServices() {
        // Check device for Play Services APK. If check succeeds, proceed with GCM registration.
        if (checkPlayServices()) {
            regid = getRegistrationId(context);
            old_reg_id = getOldRegistrationId(context);

            // Registers when either stored value is missing or the stored token differs from
            // Firebase's current one. Example: first launch, both "" so it registers; a later
            // launch with the same token stored skips; a changed token registers again.
            if (regid.equals("") || old_reg_id.equals("") || !old_reg_id.equals(FirebaseInstanceId.getInstance().getToken())) {
                registerInBackground();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }
    }

    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false; a user-recoverable one also shows the Play
        // Services error dialog.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Each registration also switches both notification flags back on.
     */
    private void storeRegistrationId(Context context, String regid, String old_reg_id) {
        final SharedPreferences prefs = getGcmPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regid);
        editor.putString(PROPERTY_OLD_REG_ID, old_reg_id);
        editor.putBoolean("news_notifications", true);
        editor.putBoolean("tournaments_notifications", true);
        editor.commit();
    }

    /**
     * The "" default already covers a missing key, so the check only adds a log line.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        return registrationId;
    }

    private String getOldRegistrationId(Context context) {
        final SharedPreferences prefs = getGcmPreferences(context);
        String oldRegistrationId = prefs.getString(PROPERTY_OLD_REG_ID, "");
        if (oldRegistrationId.equals("")) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        return oldRegistrationId;
    }

    /**
     * Returns the {@code SharedPreferences} where the registration IDs are kept.
     */
    private SharedPreferences getGcmPreferences(Context context) {
        // The Context argument is not used; the file is this activity's own preferences named
        // after LoginActivity's simple name, the same file RegisterActivity reads.
        return getSharedPreferences(LoginActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked NameNotFoundException into an unchecked one.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Fetches the Firebase token and the device id asynchronously, stores them in the
     * shared preferences and then sends them to the backend.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // doInBackground runs off the main thread, so the token fetch and the synchronous
                // commit in storeRegistrationId do not block the UI.
                old_reg_id = FirebaseInstanceId.getInstance().getToken();
                // msg is built before regid is replaced, so it names the previous id;
                // onPostExecute ignores it.
                String msg = "Device registered, registration ID=" + regid;
                regid = Settings.Secure.getString(getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                // Persist the regID - no need to register again.
                storeRegistrationId(context, regid, old_reg_id);
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {
                // Runs on the main thread after storing, so the request carries the values just
                // written to regid and old_reg_id.
                sendRegistrationIdToBackend();
            }
        }.execute(null, null, null);
    }

    /**
     * Sends the registration ID and the Firebase token to the server.
     */
    private void sendRegistrationIdToBackend() {
        RequestParams params = new RequestParams();
        params.put("registration_id", this.regid);
        // The "timestamp" parameter carries the Firebase token held in old_reg_id.
        params.put("timestamp", this.old_reg_id);

        GuinyoteApiClient.getInstance().get("/api/register_android_device/", params, this.registerAndroidDevice);
    }

    public void startHomeActivity() {
        // The registration answer, the login and the splash delay may each get here; home opens once.
        if (isFinishing()) {
            return;
        }
        startActivity(new Intent().setClass(this, HomeActivity.class));
        finish();
    }
}
