/*
 * Base for the Robolectric screen tests. Before each test it starts a GameServer, points the app's
 * HTTP and websocket hosts at it, clears the logged-in flag and the notification count, and sets a
 * fixed ANDROID_ID. Every screen opened through open is recorded and torn down after the test,
 * before the server stops. waitFor runs the main looper until a condition holds. started and
 * follow chain one screen into the next, and logIn goes through the real login screen.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.stub.GameServer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests share: the game-server stand-in, the device, and ways to drive screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    /**
     * Every test sees the same device id.
     */
    static final String ANDROID_ID = "9774d56d682e549c";

    GameServer server;
    /**
     * Controllers of every screen opened in the test, in order, destroyed in stopServer.
     */
    final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void startServer() {
        server = GameServer.start();
        CustomApplication.host = server.httpUrl();
        CustomApplication.ws_host = server.wsUrl();
        // These are static, so they would carry over from the previous test in the same run
        // without this reset.
        CustomApplication.loggedIn = false;
        CustomApplication.numNotifications = 0;
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
    }

    @After
    public void stopServer() {
        for (ActivityController<?> controller : opened) {
            // Screens are destroyed before the server stops, so their sockets and timers end
            // first.
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    static void waitFor(String what, BooleanSupplier condition) {
        // Uses wall-clock time, since the server's replies do not come from the looper; the 30 s
        // limit bounds a condition that never holds.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // The looper runs before each check, so a condition already met returns after one
            // pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                // The short pause gives the server time to answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup takes the screen through create, start, resume and visible; the idle after it runs
        // what those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Waits for the screen that `from` starts, checks it is `screen` and opens it. */
    <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = started(from);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return open(screen, intent);
    }

    static Intent started(Activity from) {
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so it is kept in the array for the
        // return.
        waitFor("a screen started by " + from.getClass().getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    static void click(Activity screen, int id) {
        // Fails with a clear assertion, not a NullPointerException, when the screen lacks the
        // view.
        assertNotNull(screen.findViewById(id));
        screen.findViewById(id).performClick();
        idle();
    }

    static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static void waitForToast(String text) {
        // Only the latest toast is compared, so a later toast can hide an earlier one.
        waitFor("the toast \"" + text + "\"", () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A user of the stand-in, logged in through the login screen; gives the home screen. */
    HomeActivity logIn(String name) {
        // The account is created with password "secreto", which logInAs types.
        server.addUser(name, "secreto");
        return logInAs(name);
    }

    /** Logs in a user the stand-in already has, with the password "secreto"; gives the home screen. */
    HomeActivity logInAs(String name) {
        LoginActivity login = open(LoginActivity.class);
        type(login, es.ixvibex.tute.R.id.username, name);
        type(login, es.ixvibex.tute.R.id.password, "secreto");
        click(login, es.ixvibex.tute.R.id.btn_enter);
        // Fails unless the login leads to the home screen.
        return follow(login, HomeActivity.class);
    }
}
