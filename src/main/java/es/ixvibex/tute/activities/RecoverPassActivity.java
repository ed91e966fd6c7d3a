/*
 * Resets a forgotten password. It sends the typed username and the device's ANDROID_ID to
 * /recover_password/ and shows the server's reply. On an OK status it shows the returned password
 * text, hides the form and offers a button that opens the login screen. Any other status shows the
 * server message and hides that button. A second button opens registration instead.
 */
package es.ixvibex.tute.activities;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class RecoverPassActivity extends GuinyoteActivity {

    EditText username;
    Button btn_login;
    TextView alert;
    LinearLayout alert_container;
    LinearLayout login_form;

    /**
     * The username is sent as typed, with no local check that it is empty; the server's reply
     * decides what is shown.
     */
    View.OnClickListener btnEnterOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            RequestParams params = new RequestParams();

            params.put("username",username.getText().toString());
            // The device's ANDROID_ID is sent as the key along with the username.
            params.put("key", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

            GuinyoteApiClient.getInstance().get("/recover_password/", params, recover_response);
        }

    };

    JsonHttpResponseHandler recover_response = new JsonHttpResponseHandler(){

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                // On success, the message field holds the new password and is built into the
                // instructions.
                if (response.getString("status").equals("OK")) {
                    alert.setText("La nueva contraseña es \n" + response.getString("message") +  "\nInicie sesion con la nueva " +
                            "contraseña. Si desea cambiar la contraseña que se le ha suministrado, deberá acceder a la web y hacer click en 'Hola usuario' " +
                            "en la parte superior derecha de la página web y establecer otra contraseña.");
                    // The form is hidden and the login button shown, so after a reset the only way
                    // on is to log in.
                    login_form.setVisibility(View.GONE);
                    btn_login.setVisibility(View.VISIBLE);
                    alert_container.setVisibility(View.VISIBLE);
                } else {
                    Log.d("DEBUG", response.getString("message"));
                    alert_container.setVisibility(View.VISIBLE);
                    alert.setText(response.getString("message"));
                    // On a non-OK status, the login button is hidden again in case an earlier
                    // attempt had shown it.
                    btn_login.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                Log.d("DEBUG", e.toString());
                Toast.makeText(RecoverPassActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers,
                              String responseString, Throwable throwable) {
            Toast.makeText(RecoverPassActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };
    View.OnClickListener btnRegisterOnClick = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent activity_intent = new Intent(RecoverPassActivity.this, RegisterActivity.class);

            // Request code 0; this class handles no result from RegisterActivity.
            startActivityForResult(activity_intent, 0);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.recover_form);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        username = (EditText)findViewById(R.id.username);
        Button btn_enter = (Button)findViewById(R.id.btn_enter);
        btn_login = (Button)findViewById(R.id.btn_login);
        alert = (TextView)findViewById(R.id.alert);
        alert_container = (LinearLayout)findViewById(R.id.alert_container);
        login_form = (LinearLayout)findViewById(R.id.login_form);
        btn_enter.setOnClickListener(btnEnterOnClick);
        ((Button)findViewById(R.id.btn_register)).setOnClickListener(btnRegisterOnClick);

        // loginButton is not declared in this class, and it points to the same view as btn_login,
        // so that button's click opens LoginActivity.
        loginButton = (Button)findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent activity_intent = new Intent(RecoverPassActivity.this, LoginActivity.class);

                startActivity(activity_intent);
            }

        });
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();

        // Notifications and the profile button are hidden here, after the base setup.
        notificationsButton.setVisibility(View.GONE);
        profileButton.setVisibility(View.GONE);
    }

}
