/*
 * Opens the rules screen from home and checks that it shows the rules as text. The content view's
 * first child is a scrolling container whose first child is the TextView, and three phrases of the
 * rules must appear in it.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import es.ixvibex.tute.R;

import org.junit.Test;

public class RulesActivityTest extends Screens {

    @Test
    public void showsTheRulesAsText() {
        HomeActivity home = open(HomeActivity.class);
        click(home, R.id.btn_rules);
        RulesActivity rules = follow(home, RulesActivity.class);
        ViewGroup scroll = (ViewGroup) ((ViewGroup) rules.findViewById(android.R.id.content)).getChildAt(0);
        String shown = ((TextView) scroll.getChildAt(0)).getText().toString();
        // The shown text is the failure message, so a miss prints what the screen had.
        assertTrue(shown, shown.contains("diez cartas") && shown.contains("triunfo") && shown.contains("Cantar"));
    }
}
