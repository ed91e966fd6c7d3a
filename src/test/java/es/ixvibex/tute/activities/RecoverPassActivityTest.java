/*
 * Tests the password recovery screen. The helper types a name, submits it and waits until the
 * alert area shows the server's answer. One test registers an account through the register screen,
 * recovers its password and logs in with the password the server now holds. The other test refuses
 * an unknown name and follows the register button.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import es.ixvibex.tute.R;

import org.junit.Test;

public class RecoverPassActivityTest extends Screens {

    RecoverPassActivity recover(String name) {
        RecoverPassActivity recover = open(RecoverPassActivity.class);
        type(recover, R.id.username, name);
        click(recover, R.id.btn_enter);
        // The answer comes back asynchronously; the alert container becoming visible marks its
        // arrival.
        waitFor("the answer", () -> recover.alert_container.getVisibility() == View.VISIBLE);
        return recover;
    }

    @Test
    public void showsTheNewPasswordToLogInWith() {
        SplashScreenActivityTest.deviceRegistered();
        RegisterActivity register = open(RegisterActivity.class);
        type(register, R.id.nickname, "ana");
        type(register, R.id.password, "olvidada");
        click(register, R.id.btn_save);
        follow(register, HomeActivity.class);

        RecoverPassActivity recover = recover("ana");
        // Read after recovery, when the server has the new password; the alert must show it alone
        // on its own line.
        String password = server.password("ana");
        assertTrue(text(recover, R.id.alert).contains("\n" + password + "\n"));
        // On success the name form hides and the login button appears.
        assertEquals(View.GONE, recover.login_form.getVisibility());
        assertEquals(View.VISIBLE, recover.btn_login.getVisibility());
        click(recover, R.id.btn_login);
        LoginActivity login = follow(recover, LoginActivity.class);
        type(login, R.id.username, "ana");
        type(login, R.id.password, password);
        click(login, R.id.btn_enter);
        follow(login, HomeActivity.class);
    }

    @Test
    public void showsWhyAnUnknownNameIsRefusedAndLeadsToRegister() {
        RecoverPassActivity recover = recover("nadie");
        assertEquals("El usuario no existe", text(recover, R.id.alert));
        // On refusal there is no login button, only the way to register.
        assertEquals(View.GONE, recover.btn_login.getVisibility());
        click(recover, R.id.btn_register);
        follow(recover, RegisterActivity.class);
    }
}
