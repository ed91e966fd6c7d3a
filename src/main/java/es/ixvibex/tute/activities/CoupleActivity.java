/*
 * Asks the server for the user's partner each time the screen's components are set up. It then
 * either says there is none and hides the report button, or names the partner and shows the
 * button. The button opens ReportActivity with the partner's id and name from the last successful
 * answer. A failed request, or an answer without the expected keys, ends in a toast.
 */
package es.ixvibex.tute.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The user's partner, as the server gives it, with the way to report them.
 */
public class CoupleActivity extends GuinyoteActivity {
    TextView partner;
    Button reportButton;
    String partner_id = "";
    String partner_name = "";

    JsonHttpResponseHandler loadCouple = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    partner_name = response.getString("partner");
                    partner_id = response.getString("partner_id");
                    // Android's org.json getString turns a JSON null into the text "null", so that
                    // text is what marks a user with no partner.
                    if (partner_name.equals("null")) {
                        partner.setText("No tienes pareja");
                        reportButton.setVisibility(View.GONE);
                    } else {
                        partner.setText("Tu pareja es " + partner_name);
                        reportButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    Toast.makeText(CoupleActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                // Reached when a key such as status, partner or partner_id is missing, because
                // getString throws then.
                ex.printStackTrace();
                Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
            Toast.makeText(CoupleActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set here, because initComponents runs afterwards from onPostCreate
        // and looks up its views in it.
        setContentView(R.layout.couple);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        partner = (TextView) findViewById(R.id.partner);
        reportButton = (Button) findViewById(R.id.btn_report);
        // The button stays hidden until an answer has filled partner_id and partner_name, so it
        // cannot be tapped while they are still empty. initComponents runs again on restart and
        // hides it again until the new answer arrives.
        reportButton.setVisibility(View.GONE);
        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CoupleActivity.this, ReportActivity.class);
                intent.putExtra("user_id", partner_id);
                intent.putExtra("user_name", partner_name);
                startActivity(intent);
            }
        });

        GuinyoteApiClient.getInstance().get("/api/get_couple/", new RequestParams(), loadCouple);
    }
}
