/*
 * Registers a new account: a button click rejects empty fields and usernames that look like e-mail
 * addresses, then posts username, password and the stored push registration id to /api/register/.
 * On an "OK" answer the handler clears that registration id if the username changed and saves the
 * credentials through saveLogin for the splash screen's automatic login. It then sets the
 * logged-in flag and opens HomeActivity. The fields are bound in onCreate after the layout is set,
 * and the click listener reads them.
 */
package es.ixvibex.tute.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class RegisterActivity extends GuinyoteActivity {
    /**
     * Bound in onCreate from R.id.nickname; both the click listener and the response handler read
     * it, sending and saving the text as typed, untrimmed.
     */
    EditText username;
    EditText password;

    View.OnClickListener btnSaveOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Trimming only serves this emptiness check: "   " counts as empty, while " p1 " is
            // later sent with its spaces.
            if (username.getText().toString().trim().equals("") || password.getText().toString().trim().equals("")) {
                Toast.makeText(RegisterActivity.this, "Hay datos obligatorios sin rellenar.", Toast.LENGTH_LONG).show();
            } else {
                // The untrimmed username goes to isValidEmail; any text the e-mail pattern matches
                // is refused here and no request is sent.
                if (RegisterActivity.isValidEmail(username.getText())) {
                    Toast.makeText(RegisterActivity.this, "Por favor, no introduzca un correo electrónico como nombre de usuario. El nombre de usuario será visible para todos los jugadores", Toast.LENGTH_LONG).show();
                }else {
                    // Indeterminate and cancelable by the user (last two arguments); the handler
                    // cancels it on success and on failure.
                    progressDialog = ProgressDialog.show(RegisterActivity.this, "", "Guardando...", true, true);

                    RequestParams params = new RequestParams();
                    params.put("username", username.getText().toString());
                    params.put("password", password.getText().toString());

                    // Same preferences file that SplashScreenActivity.getGcmPreferences uses,
                    // where the device id is stored under PROPERTY_REG_ID; before any registration
                    // this yields "", which is sent as is.
                    SharedPreferences settings = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                    String regid = settings.getString(SplashScreenActivity.PROPERTY_REG_ID, "");
                    params.put("registration_id", regid);

                    GuinyoteApiClient.getInstance().post("/api/register/", params, register);
                }
            }
        }
    };

    /**
     * Answer to the /api/register/ post; every path cancels the progress dialog first.
     */
    JsonHttpResponseHandler register = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                // A body without "status", or a non-OK body without "error_message", throws
                // JSONException, which the catch below turns into the generic toast.
                if (response.getString("status").equals("OK")) {
                    // Almacenar datos de usuario
                    SharedPreferences loginPrefences = getSharedPreferences("LoggedUser", Activity.MODE_PRIVATE);
                    // Read before saveLogin overwrites "LoggedUser"; after it the comparison would
                    // always see the new name and never clear the id.
                    String oldUsername = loginPrefences.getString("username", "");
                    if (!oldUsername.equals(username.getText().toString())) {
                        SharedPreferences settings = getSharedPreferences(LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor gcmEditor = settings.edit();
                        // An empty id makes SplashScreenActivity.startGCMServices see regid "" on
                        // its next run and call registerInBackground, so the device is registered
                        // again.
                        gcmEditor.putString(SplashScreenActivity.PROPERTY_REG_ID, "");
                        gcmEditor.commit();
                        gcmEditor.apply();
                    }
                    saveLogin(RegisterActivity.this, username.getText().toString(), password.getText().toString());

                    // Shared flag that SplashScreenActivity also sets; here it becomes true only
                    // after the server answered "OK".
                    CustomApplication.loggedIn = true;

                    Intent intent = new Intent(RegisterActivity.this, HomeActivity.class);
                    // If a HomeActivity already exists in the task, CLEAR_TOP closes the
                    // activities above it instead of stacking a second one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                } else {
                    Toast.makeText(RegisterActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(RegisterActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable t, JSONObject res) {
            // Routes failures that carry a JSON body to the String overload with a null body, so
            // both kinds cancel the dialog and show the same toast.
            onFailure(statusCode, headers, (String) null, t);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            progressDialog.cancel();
            t.printStackTrace();

            Toast.makeText(RegisterActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.register);

        // findViewById only finds these views because setContentView ran above; the click listener
        // dereferences both fields.
        username = (EditText)findViewById(R.id.nickname);
        password = (EditText)findViewById(R.id.password);

    }

    @Override
    public void initComponents() {
        super.initComponents();

        // Looks views up in the layout set in onCreate, so this needs setContentView to have run
        // first.
        Button btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(btnSaveOnClick);

        setupHyperlink();
    }

    private void setupHyperlink() {
        // Html.fromHtml turns the two anchors into link spans, and LinkMovementMethod makes taps
        // on them open the targets instead of doing nothing.
        TextView linkTextView = (TextView) findViewById(R.id.terms);
        linkTextView.setClickable(true);
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "Al registrarte, aceptas los <a href=\"https://cardgame.example/legal\">Términos</a> y la <a href=\"https://cardgame.example/legal/#politica\">Política de privacidad</a>";
        linkTextView.setText(Html.fromHtml(text));
    }

    /**
     * Keeps the login for the splash's automatic login; LoginActivity saves it here too.
     */
    static void saveLogin(Context context, String username, String password) {
        // Writes the three keys SplashScreenActivity.tryAutomaticLogin reads; regType "email" is
        // the only value that makes it post /api/login/. commit writes synchronously before
        // returning.
        SharedPreferences.Editor editor = context.getSharedPreferences("LoggedUser", Activity.MODE_PRIVATE).edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.putString("regType", "email");
        editor.commit();
    }

    public static boolean isValidEmail(CharSequence target) {
        // Null or empty text gives false via TextUtils.isEmpty; otherwise the whole text must
        // match Patterns.EMAIL_ADDRESS, so "player1" gives false and a name with an at sign and a
        // dotted domain gives true.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();

        // Hides three of the base action bar's buttons, after the base setup has run.
        notificationsButton.setVisibility(View.GONE);
        profileButton.setVisibility(View.GONE);
        webButton.setVisibility(View.GONE);
    }
}
