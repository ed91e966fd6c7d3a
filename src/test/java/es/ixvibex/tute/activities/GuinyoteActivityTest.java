/*
 * Checks which action-bar buttons each screen shows, logged out and logged in, and what the web
 * and login buttons start.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import es.ixvibex.tute.R;

import org.junit.Test;

/** The action bar every screen but the splash gets from GuinyoteActivity. */
public class GuinyoteActivityTest extends Screens {

    /** The texts of the action bar's buttons shown. */
    static String bar(GuinyoteActivity screen) {
        ViewGroup bar = (ViewGroup) screen.getSupportActionBar().getCustomView();
        StringBuilder shown = new StringBuilder();
        // Reads the children in layout order and casts each to Button. For example, logged out
        // only web and login are visible, giving "Web Entrar".
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown.append(' ').append(((Button) bar.getChildAt(i)).getText());
            }
        }
        return shown.toString().trim();
    }

    @Test
    public void showsWhatTheUserCanUse() {
        HomeActivity out = open(HomeActivity.class);
        assertEquals("Web Entrar", bar(out));
        click(out, R.id.bar_web);
        Intent web = started(out);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(server.httpUrl(), web.getDataString());
        click(out, R.id.bar_login);
        follow(out, LoginActivity.class);

        // Once logged in, the notification count (0 here) and profile appear, and login goes away.
        assertEquals("0 Perfil Web", bar(logIn("ana")));
        // Register hides every button, and RecoverPass keeps only the web one.
        assertEquals("", bar(open(RegisterActivity.class)));
        assertEquals("Web", bar(open(RecoverPassActivity.class)));
    }
}
