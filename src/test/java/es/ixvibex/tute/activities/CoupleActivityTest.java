/*
 * Checks both answers of the partner screen. While only eva and pep are partners, ana has none and
 * the report button is hidden. After ana is paired with luis, a new CoupleActivity opened from the
 * same home names him and shows the button.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;

import android.view.View;

import es.ixvibex.tute.R;

import org.junit.Test;

public class CoupleActivityTest extends Screens {

    @Test
    public void showsThePartnerOrSaysThereIsNone() {
        HomeActivity home = logIn("ana");
        server.addUser("luis", "x");
        server.addUser("eva", "x");
        server.addUser("pep", "x");
        server.setPartner("eva", "pep");
        click(home, R.id.btn_couple);
        CoupleActivity alone = follow(home, CoupleActivity.class);
        waitFor("no partner", () -> text(alone, R.id.partner).equals("No tienes pareja"));
        assertEquals(View.GONE, alone.findViewById(R.id.btn_report).getVisibility());

        server.setPartner("ana", "luis");
        click(home, R.id.btn_couple);
        CoupleActivity couple = follow(home, CoupleActivity.class);
        waitFor("the partner", () -> text(couple, R.id.partner).equals("Tu pareja es luis"));
        assertEquals(View.VISIBLE, couple.findViewById(R.id.btn_report).getVisibility());
    }
}
