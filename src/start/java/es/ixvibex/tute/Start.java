/*
 * Runs the real app under Robolectric against a GameServer started for the run. It points the
 * app's HTTP and WebSocket hosts at that server, gives the device an ANDROID_ID, launches
 * SplashScreenActivity and waits for the screen it starts. That screen is then built from the same
 * intent and set up. Its class name and every visible non-empty text are printed, along with the
 * push token the server holds for the device.
 */
package es.ixvibex.tute;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import es.ixvibex.tute.activities.SplashScreenActivity;
import es.ixvibex.tute.stub.GameServer;

import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app in Robolectric from its launcher, as a phone would, against the
 * game-server stand-in, and prints the screen it lands on with the texts it shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        GameServer server = GameServer.start();
        CustomApplication.host = server.httpUrl();
        CustomApplication.ws_host = server.wsUrl();
        // A phone has an ANDROID_ID of its own.
        String androidId = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        // The id is 16 hex digits cut from a UUID without dashes. It is stored as the device's
        // ANDROID_ID before the app starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);

        Activity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = null;
        // Up to 500 rounds of idling the main looper and sleeping 20 ms, which is about ten
        // seconds plus idling time for answers to arrive.
        for (int i = 0; i < 500 && next == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
            Thread.sleep(20);
        }
        if (next == null) {
            throw new IllegalStateException("The splash screen opened no other screen.");
        }
        // The screen is built from the splash's own intent, so any extras it carries reach it.
        Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Device " + androidId + " registered at the server with push token " + server.deviceToken(androidId));
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // A hidden view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
