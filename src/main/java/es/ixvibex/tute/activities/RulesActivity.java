/*
 * Shows the rules screen: onCreate inflates R.layout.rules, and every other override only defers
 * to GuinyoteActivity.
 */
package es.ixvibex.tute.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import es.ixvibex.tute.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class RulesActivity extends GuinyoteActivity {
    TextView title;
    ProgressDialog progressDialog;
    ListView tournamentList;
    Button helpButton;

    ArrayList<JSONObject> tournaments = new ArrayList<JSONObject>();
    Boolean tournamentsLoaded = false;

    String now = "";

    private AdView listAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the layout is set; no request is made and no list is filled here.
        setContentView(R.layout.rules);
    }

    @Override
    public void initComponents() {
        super.initComponents();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
    }
}
