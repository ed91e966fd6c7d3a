package es.ixvibex.tute.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;

/**
 * Base of every screen but the splash. Once the subclass's onCreate has run it sets up the action
 * bar and then the screen's components; the components again each time the screen comes back to
 * the front.
 */
public class GuinyoteActivity extends AppCompatActivity {
    ProgressDialog progressDialog;

    // Action bar
    Button helpButton;
    Button notificationsButton;
    Button profileButton;
    Button webButton;
    Button loginButton;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActionBar();
        initComponents();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        initComponents();
    }

    public void initComponents() {
        notificationsButton.setText(String.valueOf(CustomApplication.numNotifications));
    }

    /**
     * Help stays hidden unless a screen shows it. Notifications and profile are for logged-in
     * users, login for the others.
     */
    public void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(R.layout.action_bar);
        View bar = actionBar.getCustomView();

        helpButton = (Button) bar.findViewById(R.id.bar_help);
        notificationsButton = (Button) bar.findViewById(R.id.bar_notifications);
        profileButton = (Button) bar.findViewById(R.id.bar_profile);
        webButton = (Button) bar.findViewById(R.id.bar_web);
        loginButton = (Button) bar.findViewById(R.id.bar_login);

        int loggedInVisibility = CustomApplication.loggedIn ? View.VISIBLE : View.GONE;
        notificationsButton.setVisibility(loggedInVisibility);
        profileButton.setVisibility(loggedInVisibility);
        loginButton.setVisibility(CustomApplication.loggedIn ? View.GONE : View.VISIBLE);

        webButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CustomApplication.host)));
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(GuinyoteActivity.this, LoginActivity.class));
            }
        });
    }
}
