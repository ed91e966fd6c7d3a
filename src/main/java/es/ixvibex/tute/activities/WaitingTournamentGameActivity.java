/*
 * Lists the tournament details passed in the intent and polls the server's room endpoint until it
 * reports that the user is playing. It then opens PlayActivity and closes itself. The poll loop
 * runs on a main-thread Handler. initComponents clears any pending run before starting a new one,
 * so coming back to the screen does not stack loops, and onDestroy stops the loop.
 */
package es.ixvibex.tute.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Shows the tournament the user plays in and waits, asking the server as the lobby does, until
 * the user's game is on; then it opens the game.
 */
public class WaitingTournamentGameActivity extends GuinyoteActivity {
    private static final String[] EXTRAS = {"tournament_name", "tournament_start", "tournament_inscription",
            "tournament_participants", "tournament_registered", "tournament_hours", "tournament_matches",
            "rounds", "game_id"};
    /**
     * In milliseconds, so polls are ten seconds apart.
     */
    private final int mInterval = 10000;
    private Handler mHandler;

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                GuinyoteApiClient.getInstance().get("/api/get_user_rooms_new/", new RequestParams(), loadRooms);
            } finally {
                // Inside finally, so the next poll is scheduled even if sending this one throws.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    JsonHttpResponseHandler loadRooms = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // optString and optBoolean give "" and false for missing keys, so an answer without
            // them simply waits for the next poll.
            if (response.optString("status").equals("OK") && response.optBoolean("playing")) {
                mHandler.removeCallbacks(mStatusChecker);
                startActivity(new Intent(WaitingTournamentGameActivity.this, PlayActivity.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.waiting_tournament);

        StringBuilder info = new StringBuilder();
        for (String extra : EXTRAS) {
            // A missing extra appends "null". The trim below drops the last newline.
            info.append(getIntent().getStringExtra(extra)).append("\n");
        }
        ((TextView) findViewById(R.id.tournament_info)).setText(info.toString().trim());

        // Must exist before onPostCreate calls initComponents, which uses it.
        mHandler = new Handler();
    }

    @Override
    public void initComponents() {
        super.initComponents();

        mHandler.removeCallbacks(mStatusChecker);
        mStatusChecker.run();
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(mStatusChecker);
        super.onDestroy();
    }
}
