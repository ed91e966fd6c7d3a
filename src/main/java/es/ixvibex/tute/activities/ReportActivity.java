/*
 * Lets the player report another user: the user's id and name arrive as intent extras, a spinner
 * picks the reason, and the report button sends reported_id and reason as a GET to /report_user/.
 * The response handler cancels the progress dialog, then on an "OK" status confirms with a toast
 * and opens CoupleActivity, otherwise shows the server's message. The cancel button also opens
 * CoupleActivity. The reason starts as "chat" and changes only when the spinner reports a
 * selection.
 */
package es.ixvibex.tute.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

public class ReportActivity extends GuinyoteActivity {
    TextView title;
    ProgressDialog progressDialog;

    TextView username;
    Spinner spinner1;
    Button nextButton;
    Button prevButton;

    /**
     * Overwritten in onCreate by the "user_id" and "user_name" extras; getStringExtra yields null
     * when an extra is missing, so these "" defaults do not survive.
     */
    String user_id = "";
    String user_name = "";
    /**
     * Kept in step with selection by the spinner listener; only reason is sent with the request.
     */
    String reason = "chat";
    String selection = "Comportamiento inadecuado en el chat";

    private AdView listAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.report);

        Intent intent = getIntent();
        user_id = intent.getStringExtra("user_id");
        user_name = intent.getStringExtra("user_name");
    }

    @Override
    public void initComponents() {
        super.initComponents();

        prevButton = (Button)findViewById(R.id.cancel);
        nextButton = (Button)findViewById(R.id.report);
        spinner1 = (Spinner)findViewById(R.id.spinner1);
        username = (TextView)findViewById(R.id.username);

        // Shows the name taken from the intent extras in onCreate.
        username.setText(user_name);

        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String itemSelected = String.valueOf(spinner1.getSelectedItem());
                // Matches on the item's text, not its position: exactly "Comportamiento inadecuado
                // en el chat" maps to "chat" and every other text maps to "play", so changing that
                // item's text turns every choice into "play".
                if (itemSelected.equals("Comportamiento inadecuado en el chat")) {
                    selection = "Comportamiento inadecuado en el chat";
                    reason = "chat";
                } else {
                    selection = "Trampas o dejarse ganar a propósito";
                    reason = "play";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts CoupleActivity without finishing this activity.
                Intent intent = new Intent(ReportActivity.this, CoupleActivity.class);
                startActivity(intent);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                reportUser();
            }
        });
    }

    public void reportUser() {
        // Indeterminate and not cancelable by the user; only the response handler closes it.
        this.progressDialog = ProgressDialog.show(this, "", "Cargando", true);

        RequestParams params = new RequestParams();
        params.put("reported_id", this.user_id);
        params.put("reason", this.reason);
        // Sent as a GET with query parameters; the answer goes to loadReportResponse.
        GuinyoteApiClient.getInstance().get("/report_user/", params, this.loadReportResponse);
    }

    JsonHttpResponseHandler loadReportResponse = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                ReportActivity.this.progressDialog.cancel();
                // A missing "status", or a missing "message" on a non-OK answer, throws
                // JSONException and ends in the generic toast of the catch.
                if (response.getString("status").equals("OK")) {
                    Toast.makeText(ReportActivity.this, "Usuario " + user_name + " reportado con éxito", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(ReportActivity.this, CoupleActivity.class);
                    ReportActivity.this.startActivity(intent);
                } else {
                    Toast.makeText(ReportActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                Toast.makeText(ReportActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject res) {
            // Delegates failures with a JSON body to the String overload with a null body, so both
            // paths close the dialog and show one toast.
            onFailure(statusCode, headers, (String) null, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable throwable) {
            ReportActivity.this.progressDialog.cancel();
            Toast.makeText(ReportActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public void onDestroy() {
        // Destroys the ad view only when one is set, before the base teardown.
        if (this.listAd != null) this.listAd.destroy();
        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
    }
}
