/*
 * Checks a successful login, which sets loggedIn, shows the notification count and stores the
 * credentials. Also checks a refused one, which does none of this and still leads to register and
 * recover.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;

import java.util.Map;

import org.junit.Test;

public class LoginActivityTest extends Screens {

    @Test
    public void logsInSavesTheLoginAndGoesHomeWithTheNotificationCount() {
        server.addUser("ana", "secreto");
        for (int i = 0; i < 4; i++) {
            server.addNotification("ana", "Aviso " + i);
        }
        HomeActivity home = logInAs("ana");
        assertTrue(CustomApplication.loggedIn);
        // The four notifications added before login show as "4" on the home bar.
        assertEquals("4 Perfil Web", GuinyoteActivityTest.bar(home));
        // The LoggedUser preferences hold exactly these three entries.
        assertEquals(Map.of("username", "ana", "password", "secreto", "regType", "email"),
                SplashScreenActivityTest.prefs("LoggedUser").getAll());
    }

    @Test
    public void refusesWrongCredentialsAndLeadsToRegisterAndRecover() {
        server.addUser("ana", "secreto");
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.username, "ana");
        type(login, R.id.password, "otra");
        click(login, R.id.btn_enter);
        // The refusal shows the server's message as a toast.
        waitForToast("Usuario o contraseña incorrectos");
        assertFalse(CustomApplication.loggedIn);
        // Nothing is saved, since saving happens only on an OK answer.
        assertTrue(SplashScreenActivityTest.prefs("LoggedUser").getAll().isEmpty());

        click(login, R.id.btn_register);
        follow(login, RegisterActivity.class);
        click(login, R.id.btn_recover);
        follow(login, RecoverPassActivity.class);
    }
}
