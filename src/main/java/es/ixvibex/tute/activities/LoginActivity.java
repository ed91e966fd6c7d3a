/*
 * Logs in with the typed username and password, then fetches the notification count and goes home.
 * On an OK answer it saves the login through RegisterActivity.saveLogin, sets the app-wide
 * loggedIn flag and asks for notifications. Whatever that second request returns, HomeActivity
 * then opens with FLAG_ACTIVITY_CLEAR_TOP. A refused login shows the server's message and leaves
 * loggedIn untouched, and a failed request shows a generic toast.
 */
package es.ixvibex.tute.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends GuinyoteActivity {
    EditText username;
    EditText password;

    View.OnClickListener btnEnterOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RequestParams params = new RequestParams();
            // Sent as form fields of a POST through the shared client, whose cookie store keeps
            // the session for the notification request that follows.
            params.put("username", username.getText().toString());
            params.put("password", password.getText().toString());
            GuinyoteApiClient.getInstance().post("/api/login/", params, login);
        }
    };

    JsonHttpResponseHandler login = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    // The fields are read again here, so what is saved is what they hold when the
                    // answer comes back.
                    RegisterActivity.saveLogin(LoginActivity.this, username.getText().toString(), password.getText().toString());

                    CustomApplication.loggedIn = true;

                    // Sent only once the login succeeded; its handler is what leaves this screen.
                    GuinyoteApiClient.getInstance().get("/api/get_notifications/", new RequestParams(), loadNotifications);
                } else {
                    Toast.makeText(LoginActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(LoginActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            Toast.makeText(LoginActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    JsonHttpResponseHandler loadNotifications = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    // The count is the length of the notifications array; for example, four
                    // entries show "4" on the action bar of the next screen. A non-OK status or a
                    // malformed answer keeps the previous count.
                    CustomApplication.numNotifications = ((JSONArray) response.get("notifications")).length();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            startHomeActivity();
        }

        // Both failure forms, with a JSON body or a plain one, still go home, because the login
        // itself already succeeded.
        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
            startHomeActivity();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            startHomeActivity();
        }
    };

    void startHomeActivity() {
        Intent intent = new Intent(LoginActivity.this, HomeActivity.class);
        // If a HomeActivity is already in the task, CLEAR_TOP closes the screens above it, this
        // one included, and returns to that one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login);

        // Looked up in onCreate so that they exist before initComponents sets the listeners that
        // read them.
        username = (EditText) findViewById(R.id.username);
        password = (EditText) findViewById(R.id.password);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        ((Button) findViewById(R.id.btn_enter)).setOnClickListener(btnEnterOnClick);
        ((Button) findViewById(R.id.btn_register)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
        ((Button) findViewById(R.id.btn_recover)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RecoverPassActivity.class));
            }
        });
    }
}
