/*
 * Checks that each home button starts the expected screen, logged out and then logged in, and that
 * feedback starts a chooser over a mail.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Build;

import es.ixvibex.tute.R;

import org.junit.Test;

public class HomeActivityTest extends Screens {

    static void opens(HomeActivity home, int button, Class<?> screen) {
        click(home, button);
        // Compares the started intent's class name with the expected screen.
        assertEquals(screen.getName(), started(home).getComponent().getClassName());
    }

    @Test
    public void buttonsOpenTheScreensAndTheFeedbackMail() {
        HomeActivity home = open(HomeActivity.class);
        opens(home, R.id.btn_play, LoginActivity.class);
        opens(home, R.id.btn_ranking, RankingActivity.class);
        opens(home, R.id.btn_rules, RulesActivity.class);
        opens(home, R.id.btn_couple, CoupleActivity.class);

        click(home, R.id.btn_feedback);
        Intent chooser = started(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail is the intent wrapped in the chooser's EXTRA_INTENT. Its text must carry the
        // app version and the device model.
        String mail = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail, mail.contains("App Version: 1.0") && mail.contains("Device Model: " + Build.MODEL));

        // Logged in, the same Play button leads to the lobby instead of login.
        opens(logIn("yo"), R.id.btn_play, RoomsActivity.class);
    }
}
