/*
 * Home menu that wires each button to the screen it opens; Play sends a logged-out user to login
 * instead of the lobby, and Feedback goes through RoomsActivity.openFeedback. Listeners are set in
 * initComponents, which runs after onCreate and again on restart, each time replacing the previous
 * ones.
 */
package es.ixvibex.tute.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;

public class HomeActivity extends GuinyoteActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.home);
    }

    @Override
    public void initComponents() {
        super.initComponents();

        openOnClick(R.id.btn_ranking, RankingActivity.class);
        openOnClick(R.id.btn_rules, RulesActivity.class);
        openOnClick(R.id.btn_couple, CoupleActivity.class);

        ((Button) findViewById(R.id.btn_play)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The lobby is for logged-in users only.
                Class<?> screen = CustomApplication.loggedIn ? RoomsActivity.class : LoginActivity.class;
                // loggedIn is read at click time, so a login made after this screen opened sends
                // Play to the lobby.
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });

        ((Button) findViewById(R.id.btn_feedback)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RoomsActivity.openFeedback(HomeActivity.this);
            }
        });
    }

    /**
     * screen is final so that the anonymous listener can hold it.
     */
    private void openOnClick(int buttonId, final Class<?> screen) {
        ((Button) findViewById(buttonId)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HomeActivity.this, screen));
            }
        });
    }
}
