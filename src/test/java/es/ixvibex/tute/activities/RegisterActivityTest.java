/*
 * Tests the register screen. A valid account leads to the home screen, sets the logged-in flag and
 * stores name, password and regType "email" in the LoggedUser preferences. Empty fields and an
 * email-like name are refused on the device before any request. A name the server already has is
 * refused by the server, and the existing account's password stays unchanged.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class RegisterActivityTest extends Screens {

    @Test
    public void createsTheAccountLogsInAndGoesHome() {
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.nickname, "nuevo");
        type(register, R.id.password, "clave");
        click(register, R.id.btn_save);
        follow(register, HomeActivity.class);
        assertEquals("clave", server.password("nuevo"));
        assertTrue(CustomApplication.loggedIn);
        assertEquals(Map.of("username", "nuevo", "password", "clave", "regType", "email"),
                SplashScreenActivityTest.prefs("LoggedUser").getAll());
    }

    @Test
    public void refusesEmptyFieldsEmailNamesAndNamesTheServerRefuses() {
        server.addUser("ana", "secreto");
        RegisterActivity register = open(RegisterActivity.class);
        // With an email-like name but no password, the empty-field message comes first; the email
        // message only shows once the password is filled.
        type(register, R.id.nickname, "ana@correo.es");
        click(register, R.id.btn_save);
        assertEquals("Hay datos obligatorios sin rellenar.", ShadowToast.getTextOfLatestToast());
        type(register, R.id.password, "clave");
        click(register, R.id.btn_save);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Por favor, no introduzca un correo electrónico"));
        // No progress dialog was made, which shows neither refusal reached the server.
        assertNull(register.progressDialog); // nothing sent

        type(register, R.id.nickname, "ana");
        click(register, R.id.btn_save);
        // The server's refusal arrives later as a toast, so it is waited for.
        waitForToast("El nombre de usuario ya existe");
        // The existing account's password is left unchanged.
        assertEquals("secreto", server.password("ana"));
    }
}
