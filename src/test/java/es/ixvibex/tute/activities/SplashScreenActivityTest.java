/*
 * Checks the splash screen against the in-memory game server that the Screens base provides. The
 * first launch registers the device and subscribes to topics. Later launches skip registration and
 * use any saved login before going home: a refused login shows a toast and goes home logged out,
 * and a failed notifications call still goes home logged in.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import es.ixvibex.tute.CustomApplication;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class SplashScreenActivityTest extends Screens {

    /**
     * Each name is its own private preferences file of the Robolectric application, the same files
     * the activities read and write.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * FirebaseApp must be initialized first, since the FirebaseInstanceId shown reads its token
     * from the context kept there; it makes the token once and stores it, so every call in a test
     * returns the same value.
     */
    static String pushToken() {
        FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        return FirebaseInstanceId.getInstance().getToken();
    }

    /** What the first launch leaves: this device registered at the server. */
    static void deviceRegistered() {
        // commit() writes at once, so the splash opened next already sees the device as
        // registered.
        prefs("LoginActivity").edit().putString(SplashScreenActivity.PROPERTY_REG_ID, ANDROID_ID)
                .putString(SplashScreenActivity.PROPERTY_OLD_REG_ID, pushToken()).commit();
    }

    /**
     * The test names no HomeActivity or splash call for these values, so they only matter as the
     * saved login the splash finds under LoggedUser.
     */
    static void saveLogin(String name, String password) {
        prefs("LoggedUser").edit().putString("username", name).putString("password", password)
                .putString("regType", "email").commit();
    }

    @SuppressWarnings("unchecked")
    static Set<String> topics() throws Exception {
        // The field is private and the class has no getter, so reflection returns the singleton's
        // live set; clearing it clears the real state.
        Field topics = FirebaseMessaging.class.getDeclaredField("topics");
        topics.setAccessible(true);
        return (Set<String>) topics.get(FirebaseMessaging.getInstance());
    }

    @Test
    public void registersTheDeviceOnceAndWithNoSavedLoginGoesHomeAfterTheSplashDelay() throws Exception {
        // The FirebaseMessaging instance is static and outlives earlier tests, so its topics are
        // emptied before counting new subscriptions.
        topics().clear();
        assertEquals(Map.of("resultNotifications", true, "commentNotifications", true, "startNotifications", true),
                prefs("notifications").getAll());
        SplashScreenActivity first = open(SplashScreenActivity.class);
        started(first); // once registered
        // Waits past the splash delay so that any delayed start would have happened before the
        // check below.
        Thread.sleep(2500);
        idle();
        assertNull("the splash delay opens home again", shadowOf(first).getNextStartedActivity());
        assertEquals(ANDROID_ID, prefs("LoginActivity").getString(SplashScreenActivity.PROPERTY_REG_ID, null));
        assertEquals(pushToken(), prefs("LoginActivity").getString(SplashScreenActivity.PROPERTY_OLD_REG_ID, null));
        assertEquals(pushToken(), server.deviceToken(ANDROID_ID));
        assertEquals(Set.of("news", "tournaments"), topics());

        // A launch that registered would go home at once, so taking at least 2000 ms shows this
        // launch skipped registration.
        long start = System.currentTimeMillis();
        follow(open(SplashScreenActivity.class), HomeActivity.class);
        assertTrue(System.currentTimeMillis() - start >= 2000); // not registered again: that would go home at once
        assertFalse(CustomApplication.loggedIn);
    }

    @Test
    public void logsInWithTheSavedLoginAndShowsTheNotificationCount() {
        deviceRegistered();
        server.addUser("ana", "secreto");
        server.addNotification("ana", "Has ganado");
        server.addNotification("ana", "Empieza el torneo");
        saveLogin("ana", "secreto");
        // Two notifications for ana give the count 2 at the start of the bar.
        HomeActivity home = follow(open(SplashScreenActivity.class), HomeActivity.class);
        assertTrue(CustomApplication.loggedIn);
        assertEquals("2 Perfil Web", GuinyoteActivityTest.bar(home));
    }

    @Test
    public void goesHomeLoggedInWhenTheNotificationsCannotBeRead() {
        deviceRegistered();
        server.addUser("ana", "secreto");
        saveLogin("ana", "secreto");
        // From here on this path answers with status 500 and an error body.
        server.fail("/api/get_notifications/");
        follow(open(SplashScreenActivity.class), HomeActivity.class);
        assertTrue(CustomApplication.loggedIn);
    }

    @Test
    public void saysSoWhenTheSavedLoginIsRefusedAndGoesHomeLoggedOut() {
        deviceRegistered();
        // No server user ana was added, so the server refuses this login.
        saveLogin("ana", "vieja");
        HomeActivity home = follow(open(SplashScreenActivity.class), HomeActivity.class);
        assertEquals("No se ha podido hacer login con las credenciales guardadas.", ShadowToast.getTextOfLatestToast());
        assertFalse(CustomApplication.loggedIn);
        assertEquals("Web Entrar", GuinyoteActivityTest.bar(home));
    }
}
