/*
 * Tests the report screen. One test reaches it from the couple screen through the partner shown
 * there, reports the partner and returns to the couple screen, and the server records the report.
 * The other test opens it directly for a user the server does not know. That covers the server's
 * refusal, a failing server endpoint and the cancel button.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import es.ixvibex.tute.R;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class ReportActivityTest extends Screens {

    @Test
    public void reportsThePartnerForCheatingAndReturns() {
        HomeActivity home = logIn("ana");
        server.addUser("luis", "x");
        server.setPartner("ana", "luis");
        click(home, R.id.btn_couple);
        CoupleActivity couple = follow(home, CoupleActivity.class);
        // The partner name arrives from the server, so the report button is used only once it
        // shows.
        waitFor("the partner", () -> text(couple, R.id.partner).equals("Tu pareja es luis"));
        click(couple, R.id.btn_report);
        ReportActivity report = follow(couple, ReportActivity.class);
        assertEquals("luis", text(report, R.id.username));
        // Choice 1 is the reason the server records as "play", in the form
        // reporter>reported:reason.
        report.spinner1.setSelection(1);
        click(report, R.id.report);
        waitForToast("Usuario luis reportado con éxito");
        follow(report, CoupleActivity.class);
        assertEquals(List.of("ana>luis:play"), server.reports());
    }

    @Test
    public void aRefusalOrAServerFaultShowsItsMessageAndCancelReturns() {
        logIn("ana");
        // Built by hand with an id and name the server has no user for.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class)
                .putExtra("user_id", "999").putExtra("user_name", "nadie");
        ReportActivity report = open(ReportActivity.class, intent);
        click(report, R.id.report);
        waitForToast("El usuario no existe");
        // After a refusal the screen stays open and starts nothing.
        assertNull(shadowOf(report).getNextStartedActivity());
        // Makes the report endpoint fail, so the generic data error shows instead of the server's
        // message.
        server.fail("/report_user/");
        click(report, R.id.report);
        waitForToast("No se han podido obtener los datos del servidor.");
        // The progress dialog must be dismissed after a failure as well.
        assertFalse(report.progressDialog.isShowing());
        click(report, R.id.cancel);
        follow(report, CoupleActivity.class);
    }
}
