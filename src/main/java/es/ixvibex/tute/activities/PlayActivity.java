/*
 * Runs one online Tute game screen for a four-seat table. The first state comes from an HTTP
 * /get_data/ call. Its handler fills the game fields, asks for the seat names and opens a
 * broadcast WebSocket once. From then on socket messages drive the board: each is sent by a text
 * marker to card, sing, trick-end, notice or full-state handling, and full states pass through
 * getSocketData and decode_v into update_info. Taps, long-press drags and the sing and triumph
 * controls send HTTP requests whose replies only report refusals or errors. A Handler task every
 * three seconds counts missing heartbeats and reconnects and refetches after three, and a finished
 * game leads to RankingActivity, after an interstitial ad when its conditions hold.
 */
package es.ixvibex.tute.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayActivity extends GuinyoteActivity {
    /**
     * Server key, stored by loadData as the received value written twice in a row; decode_v
     * subtracts it character by character from the encoded hand.
     */
    String key;
    String game;
    Boolean hasTriedLogin = false;
    /**
     * Scores and games of the home team (seats 1 and 3) and the away team (seats 2 and 4),
     * overwritten by loadData, getSocketData and sing messages.
     */
    int home_score;
    int away_score;
    int home_games;
    int away_games;
    /**
     * True once the server state reports the game over; update_info then runs the win/lose and
     * ranking flow.
     */
    boolean finished = false;
    /**
     * Seat number whose turn it is; position_places turns it into a screen side for the turn
     * marker.
     */
    int turn = 0;
    int current_round = 0;
    /**
     * Hand as decoded by getSocketData from the socket state; loadData passes its own local list
     * to update_info instead.
     */
    ArrayList<String> my_cards = new ArrayList<>();
    /**
     * Card code of the triumph; its image is the drawable named 'd' plus this code.
     */
    String triumph;
    int phase;
    JSONObject data;
    /**
     * Seat number of the local player; 1 and 3 are the home team and 2 and 4 the away team
     * throughout the score, game and result logic.
     */
    int my_position;
    JSONObject triumph_dict;
    /**
     * Maps seat numbers, as strings, to 'up', 'down', 'left' or 'right'. It is set by loadData and
     * places names, played cards and the turn marker. It is null until the first successful load.
     */
    JSONObject position_places;
    /**
     * Symbol table for decode_v: 26 lower, 26 upper, 10 digits and ',' make 63 entries.
     */
    private String dict = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,";
    /**
     * Created once by connectWebSocket after the first successful loadData, then reused for
     * reconnects.
     */
    private WebSocketClient mWebSocketClient;
    // handler for timer reload info
    static int mInterval = 3000;
    /**
     * Checker runs since the last 'heartbeat' socket message; mStatusChecker reconnects and
     * refetches when it passes 2.
     */
    int missed_heartbeats = 0;
    private Handler mHandler;
    String my_election = "";

    // Views
    TextView arrastre;
    TextView game_status;
    TextView score;
    TextView games;
    TextView user_up;
    TextView user_left;
    TextView user_right;
    TextView user_down;
    TextView user_up_timer;
    TextView user_left_timer;
    TextView user_right_timer;
    TextView user_down_timer;
    ImageView card_1;
    ImageView card_2;
    ImageView card_3;
    ImageView card_4;
    ImageView card_5;
    ImageView card_6;
    ImageView card_7;
    ImageView card_8;
    ImageView card_9;
    ImageView card_10;
    ImageView up;
    ImageView down;
    ImageView left;
    ImageView right;
    ImageView triumph_view;
    ImageView triumph_text;
    CountDownTimer clock_up;
    CountDownTimer clock_left;
    CountDownTimer clock_right;
    /**
     * The countdown that actually shows a turn time; createCountDownTimer cancels and replaces it,
     * so at most one runs.
     */
    CountDownTimer aux_timer;
    LinearLayout triumph_container;
    Button user_sing;

    // Round
    int round = 0;

    /**
     * Read from the local player's user_data entry in loadUsers; together with played it decides
     * whether the interstitial may be shown.
     */
    int promo_remaining;
    int played;

    InterstitialAd mInterstitialAd;

    /**
     * Set after the interstitial is shown once, so a repeated finished state does not show it
     * again.
     */
    boolean interstitialLoaded = false;
    CountDownTimer clock_down;

    /**
     * Set when a finished state shows a win for the user's team and passed to RankingActivity as
     * an extra.
     */
    boolean user_has_won = false;
    private AdView adView;

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

        // Loading starts at once so the ad can be ready when update_info later sees a finished
        // game and checks isLoaded.
        requestNewInterstitial();

        // Closing the interstitial is the only route from the ad to the ranking screen; when no ad
        // is shown, update_info schedules that move itself.
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                startRankingActivity();
            }
        });

        super.onCreate(savedInstanceState);

        setContentView(R.layout.play);
        Log.d("DEBUG", "oncreate");

        // Maps one-letter suit codes to suit names. The put calls use fixed non-null strings, so
        // the catch is there only for the checked exception.
        triumph_dict = new JSONObject();
        try {
            triumph_dict.put("b", "bastos");
            triumph_dict.put("c", "copas");
            triumph_dict.put("o", "oros");
            triumph_dict.put("e", "espadas");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Initialize Views
        arrastre = (TextView) findViewById(R.id.arrastre);
        game_status = (TextView) findViewById(R.id.game_status);
        score = (TextView) findViewById(R.id.score);
        games = (TextView) findViewById(R.id.games);
        user_up = (TextView) findViewById(R.id.user_up);
        user_left = (TextView) findViewById(R.id.user_left);
        user_right = (TextView) findViewById(R.id.user_right);
        user_down = (TextView) findViewById(R.id.user_down);
        user_up_timer = (TextView) findViewById(R.id.user_up_timer);
        user_left_timer = (TextView) findViewById(R.id.user_left_timer);
        user_right_timer = (TextView) findViewById(R.id.user_right_timer);
        user_down_timer = (TextView) findViewById(R.id.user_down_timer);
        // A zero-second timer gives aux_timer a first value and lets onFinish set the bottom
        // countdown to 0 at once; turn changes later cancel and replace it.
        createCountDownTimer(0, user_down_timer);
        card_1 = (ImageView) findViewById(R.id.my_card_1);
        card_2 = (ImageView) findViewById(R.id.my_card_2);
        card_3 = (ImageView) findViewById(R.id.my_card_3);
        card_4 = (ImageView) findViewById(R.id.my_card_4);
        card_5 = (ImageView) findViewById(R.id.my_card_5);
        card_6 = (ImageView) findViewById(R.id.my_card_6);
        card_7 = (ImageView) findViewById(R.id.my_card_7);
        card_8 = (ImageView) findViewById(R.id.my_card_8);
        card_9 = (ImageView) findViewById(R.id.my_card_9);
        card_10 = (ImageView) findViewById(R.id.my_card_10);

        // add listeners
        card_1.setOnDragListener(listenDrag);
        card_1.setOnLongClickListener(listenClick);
        card_2.setOnDragListener(listenDrag);
        card_2.setOnLongClickListener(listenClick);
        card_3.setOnDragListener(listenDrag);
        card_3.setOnLongClickListener(listenClick);
        card_4.setOnDragListener(listenDrag);
        card_4.setOnLongClickListener(listenClick);
        card_5.setOnDragListener(listenDrag);
        card_5.setOnLongClickListener(listenClick);
        card_6.setOnDragListener(listenDrag);
        card_6.setOnLongClickListener(listenClick);
        card_7.setOnDragListener(listenDrag);
        card_7.setOnLongClickListener(listenClick);
        card_8.setOnDragListener(listenDrag);
        card_8.setOnLongClickListener(listenClick);
        card_9.setOnDragListener(listenDrag);
        card_9.setOnLongClickListener(listenClick);
        card_10.setOnDragListener(listenDrag);
        card_10.setOnLongClickListener(listenClick);

        up = (ImageView) findViewById(R.id.up);
        down = (ImageView) findViewById(R.id.down);
        left = (ImageView) findViewById(R.id.left);
        right = (ImageView) findViewById(R.id.right);
        triumph_view = (ImageView) findViewById(R.id.triumph);
        triumph_text = (ImageView) findViewById(R.id.triump_text);
        triumph_container = (LinearLayout) findViewById(R.id.triumph_container);
        // Pressing the triumph card asks to change it for the 7 of triumphs.
        triumph_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                change();
            }
        });

        user_sing = (Button) findViewById(R.id.user_sing);
        // Asks the server to register a sing; whether the user may sing is decided only by the
        // server reply handled in sing_response.
        user_sing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sing();
            }
        });

        // Each slot plays the card named in its tag; update_info keeps tags in step with the
        // images and empties them for unused slots.
        card_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_1);
            }
        });
        card_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_2);
            }
        });
        card_3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_3);
            }
        });
        card_4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_4);
            }
        });
        card_5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_5);
            }
        });
        card_6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_6);
            }
        });
        card_7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_7);
            }
        });
        card_8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_8);
            }
        });
        card_9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_9);
            }
        });
        card_10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                user_play(card_10);
            }
        });

        // The visible turn countdown is drawn by aux_timer through createCountDownTimer; these
        // 12-second seat clocks are cancelled alongside it whenever the trick area is reset.
        clock_up = new CountDownTimer(12000, 1000) {
            public void onTick(long millisUntilFinished) {
                user_up_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                user_up_timer.setText("0");
            }
        };
        clock_down = new CountDownTimer(12000, 1000) {
            public void onTick(long millisUntilFinished) {
                user_down_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                user_down_timer.setText("0");
            }
        };
        clock_left = new CountDownTimer(12000, 1000) {
            public void onTick(long millisUntilFinished) {
                user_left_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                user_left_timer.setText("0");
            }
        };
        clock_right = new CountDownTimer(12000, 1000) {
            public void onTick(long millisUntilFinished) {
                user_right_timer.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                user_right_timer.setText("0");
            }
        };

        // Removing pending callbacks first leaves only one chain of mStatusChecker; start then
        // runs the first check directly, and that run posts the next one.
        mHandler = new Handler();
        stopRepeatingTask();
        startRepeatingTask();

    }

    Runnable mStatusChecker = new Runnable() {
        // Each run counts one more interval without a heartbeat, and onMessage resets the count to
        // 0 on each 'heartbeat' message. With mInterval at 3000 ms, the third silent run (count 3,
        // about nine seconds) resets the count, reconnects the socket and refetches the full state
        // through loadData.
        @Override
        public void run() {
            try {
                missed_heartbeats++;
                Log.d("heartbeat", String.valueOf(missed_heartbeats));
                if (missed_heartbeats > 2) {
                    Log.d("reseting websocket", "heartbeat");

                    missed_heartbeats = 0;
                    if (mWebSocketClient != null) {
                        // reconnect is called on a separate thread so that the main thread, where
                        // this Handler runs, is not held up by the socket work.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                Log.d("DEBUG", "RECONNECTING WEBSOCKET");
                                try {
                                    mWebSocketClient.reconnect();
                                } catch (Exception e) {
                                    Log.d("DEBUG", "FALLO AL RECONECTAR");
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                    // The refetch runs even when no socket exists yet, so any state missed while
                    // disconnected is redrawn by loadData.
                    RequestParams params = new RequestParams();
                    GuinyoteApiClient.getInstance().get("/get_data/", params, loadData);
                }
            } finally {
                // Rescheduling in finally keeps the chain alive even if a step above throws.
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    void startRepeatingTask() {
        // Runs the first check at once instead of posting it, so missed_heartbeats is already 1
        // when onCreate returns.
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        // Cancels the pending next check; startRankingActivity and onDestroy call this so no
        // reconnect or refetch fires after leaving the game.
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Each call builds a fresh default request and starts a new load for the shared interstitial.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    public void onDestroy() {
        // Releases the banner, closes the socket and stops the heartbeat chain, so nothing
        // scheduled by this activity outlives it.
        if (adView != null) {
            adView.destroy();
        }
        if (mWebSocketClient != null) {
            mWebSocketClient.close();
        }
        stopRepeatingTask();
        super.onDestroy();
    }

    @Override
    public void initComponents(){
        super.initComponents();

        RequestParams params = new RequestParams();
        adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        progressDialog = ProgressDialog.show(this, "", "Cargando", true, true);
        GuinyoteApiClient.getInstance().get("/get_data/", params, loadData);
    }
    /**
     * Starts a drag that carries the pressed slot itself as local state, which listenDrag reads
     * back on drop; the clip data carries nothing.
     */
    View.OnLongClickListener listenClick = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            ClipData data = ClipData.newPlainText("", "");
            View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
            view.startDrag(data, shadowBuilder, view, 0);
            return false;
        }
    };

    /**
     * Returning true for every event, including ACTION_DRAG_STARTED, is what keeps each slot
     * registered to receive the later drop.
     */
    View.OnDragListener listenDrag = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event) {
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_ENTERED:
                    Log.i("Drag Event", "Entered");
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    Log.i("Drag Event", "Exited");
                    break;
                // On drop, the image and the tag move together, so each slot's tag still names the
                // card it shows; user_play and sort_cards rely on that.
                case DragEvent.ACTION_DROP:
                    ImageView viewTo = (ImageView) v;
                    ImageView viewFrom = (ImageView) event.getLocalState();

                    Drawable destination_drawable = viewTo.getDrawable();
                    Drawable origin_drawable = viewFrom.getDrawable();

                    String destination_tag = (String) viewTo.getTag();
                    String origin_tag = (String) viewFrom.getTag();

                    viewFrom.setImageDrawable(destination_drawable);
                    viewFrom.setTag(destination_tag);
                    viewTo.setImageDrawable(origin_drawable);
                    viewTo.setTag(origin_tag);

                    // Every drop reports the new order to the server, even when a slot is dropped
                    // on itself.
                    sort_cards();
                    break;
            }
            return true;
        }

    };

    /**
     * Needs the slot's tag to be set, which update_info does for all ten slots. An empty tag marks
     * an empty slot and sends nothing. The server decides whether the play is legal.
     */
    public void user_play(ImageView card){
        RequestParams params = new RequestParams();
        String card_value = (String) card.getTag();
        if (!card_value.equals("")) {
            params.put("game_id", game);
            params.put("card_value", card_value);
            GuinyoteApiClient.getInstance().get("/user_play/", params, user_play_result);
        }
    }

    /**
     * Sends no parameters, unlike user_play, so the request carries no game id from this activity.
     */
    public void sing() {
        RequestParams params = new RequestParams();
        GuinyoteApiClient.getInstance().get("/user_sing/", params, sing_response);
    }

    /**
     * Asks to exchange the shown triumph card; like sing it sends no parameters and only
     * change_response reports a refusal.
     */
    public void change() {
        RequestParams params = new RequestParams();
        GuinyoteApiClient.getInstance().get("/user_change/", params, change_response);
    }

    /**
     * Keeps at most one running countdown. The previous aux_timer is cancelled first; on the first
     * call it is still null, and the resulting exception is caught and printed. The display uses
     * integer division, so 10999 ms left shows as 10, and the final 0 comes from onFinish.
     */
    void createCountDownTimer(int seconds, final TextView timer_position) {
        try {
            aux_timer.cancel();
        } catch (Exception e) {
            e.printStackTrace();
        }
        aux_timer = new CountDownTimer(seconds * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                timer_position.setText("" + millisUntilFinished / 1000);
            }

            public void onFinish() {
                timer_position.setText("0");
            }
        };
        aux_timer.start();
    }

    /**
     * Sends all ten slot tags in display order as one comma list, and empty slots add empty
     * entries. Cards A in slot 1 and B in slot 3 give 'A,,B,,,,,,,'. Tags still null before the
     * first update_info become the text 'null'.
     */
    public void sort_cards() {
        RequestParams params = new RequestParams();
        String cards_param = String.valueOf(card_1.getTag()) + ",";
        cards_param += String.valueOf(card_2.getTag()) + ",";
        cards_param += String.valueOf(card_3.getTag()) + ",";
        cards_param += String.valueOf(card_4.getTag()) + ",";
        cards_param += String.valueOf(card_5.getTag()) + ",";
        cards_param += String.valueOf(card_6.getTag()) + ",";
        cards_param += String.valueOf(card_7.getTag()) + ",";
        cards_param += String.valueOf(card_8.getTag()) + ",";
        cards_param += String.valueOf(card_9.getTag()) + ",";
        cards_param += String.valueOf(card_10.getTag());
        params.put("cards", cards_param);
        GuinyoteApiClient.getInstance().get("/api/user_sort_cards/", params, sort_response);

    }

    /**
     * Unlike the other handlers, this one checks progressDialog before cancelling it on success.
     * An OK status needs no change, since the slots were already swapped locally.
     */
    JsonHttpResponseHandler sort_response = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {

                } else {
                    Toast.makeText(PlayActivity.this, "Error al ordenar las cartas", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            progressDialog.cancel();
            Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * An OK reply changes nothing on screen; any other status shows 'No puedes cantar', and a
     * missing status or a failed request shows the generic server error.
     */
    JsonHttpResponseHandler sing_response = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {

                } else {
                    Toast.makeText(PlayActivity.this, "No puedes cantar", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            progressDialog.cancel();
            Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * An OK reply changes nothing on screen; any other status shows that the 7 cannot be
     * exchanged.
     */
    JsonHttpResponseHandler change_response = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {

                } else {
                    Toast.makeText(PlayActivity.this, "No puedes cambiar el 7", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            progressDialog.cancel();
            Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * The card leaves the hand only when the server broadcasts the move in a '###@@@' message;
     * this reply only reports a refusal.
     */
    JsonHttpResponseHandler user_play_result = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {

                } else {
                    Toast.makeText(PlayActivity.this, "Jugada ilegal. No puedes hacer renuncio ni tirar si no es tu turno", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            progressDialog.cancel();
            Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Each user_data entry is a comma list of name, id, seat, promo count and played count, and
     * the seat number goes through position_places to a screen side. For example 'u,9,2,3,7', with
     * seat 2 mapped to down, writes u at the bottom and sets promo_remaining to 3 and played to 7.
     * A failed lookup or parse skips the remaining entries and shows the error toast.
     */
    JsonHttpResponseHandler loadUsers = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    String username;
                    String user_id;
                    String position;
                    JSONArray users = response.getJSONArray("user_data");

                    for (int i = 0; i < users.length(); i++) {
                        String user_info = (String) users.get(i);
                        String[] user_data = user_info.split(",");
                        username = user_data[0];
                        user_id = user_data[1];
                        position = (String) position_places.get(user_data[2]);
                        if (position.equals("up")) {
                            user_up.setText(username);
                        }
                        if (position.equals("down")) {
                            user_down.setText(username);
                            // Only the bottom seat, which the move handler treats as the local
                            // player's, carries the counters that gate the interstitial.
                            promo_remaining = Integer.parseInt(user_data[3]);
                            played = Integer.parseInt(user_data[4]);
                        }
                        if (position.equals("left")) {
                            user_left.setText(username);
                        }
                        if (position.equals("right")) {
                            user_right.setText(username);
                        }
                    }

                } else {
                    Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            progressDialog.cancel();
            Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Replaces every game field from the server's full state, repaints through update_info, then
     * requests the seat names. The socket is opened only on the first successful load, so later
     * refetches from the heartbeat checker or from socket messages reuse the existing client.
     */
    JsonHttpResponseHandler loadData = new JsonHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            progressDialog.cancel();
            try {
                String status = response.getString("status");
                if (status.equals("OK")) {
                    turn = response.getInt("turn");
                    my_election = response.getString("my_election");
                    home_score = response.getInt("home_score");
                    away_score = response.getInt("away_score");
                    home_games = response.getInt("home_games");
                    away_games = response.getInt("away_games");
                    finished = response.getBoolean("finished");
                    phase = response.getInt("phase");
                    game = response.getString("game");
                    triumph = response.getString("triumph");
                    my_position = response.getInt("my_position");
                    current_round = response.getInt("current_round");
                    // position_places must be set here before update_info and loadUsers run, since
                    // both look seats up in it.
                    position_places = (JSONObject) response.get("position_places");
                    // The key is doubled so that decode_v, which reads one key character per
                    // encoded character, can decode hands up to twice the received key's length.
                    key = response.getString("key") + response.getString("key");

                    // Card and triumph images are found by resource name, 'd' plus the card code;
                    // a code with no matching drawable gives id 0.
                    int triumph_id = getResources().getIdentifier("d" + triumph, "drawable", "es.ixvibex.tute");
                    triumph_view.setImageResource(triumph_id);


                    // These slot images are overwritten by update_info, which blanks all ten slots
                    // and redraws them together with their tags.
                    JSONArray cards = response.getJSONArray("my_cards");

                    if (cards.length() > 0) {
                        int card_id = getResources().getIdentifier("d" + cards.get(0), "drawable", "es.ixvibex.tute");
                        card_1.setImageResource(card_id);
                    }
                    if (cards.length() > 1) {
                        int card_id = getResources().getIdentifier("d" + cards.get(1), "drawable", "es.ixvibex.tute");
                        card_2.setImageResource(card_id);
                    }
                    if (cards.length() > 2) {
                        int card_id = getResources().getIdentifier("d" + cards.get(2), "drawable", "es.ixvibex.tute");
                        card_3.setImageResource(card_id);
                    }
                    if (cards.length() > 3) {
                        int card_id = getResources().getIdentifier("d" + cards.get(3), "drawable", "es.ixvibex.tute");
                        card_4.setImageResource(card_id);
                    }
                    if (cards.length() > 4) {
                        int card_id = getResources().getIdentifier("d" + cards.get(4), "drawable", "es.ixvibex.tute");
                        card_5.setImageResource(card_id);
                    }
                    if (cards.length() > 5) {
                        int card_id = getResources().getIdentifier("d" + cards.get(5), "drawable", "es.ixvibex.tute");
                        card_6.setImageResource(card_id);
                    }
                    if (cards.length() > 6) {
                        int card_id = getResources().getIdentifier("d" + cards.get(6), "drawable", "es.ixvibex.tute");
                        card_7.setImageResource(card_id);
                    }
                    if (cards.length() > 7) {
                        int card_id = getResources().getIdentifier("d" + cards.get(7), "drawable", "es.ixvibex.tute");
                        card_8.setImageResource(card_id);
                    }
                    if (cards.length() > 8) {
                        int card_id = getResources().getIdentifier("d" + cards.get(8), "drawable", "es.ixvibex.tute");
                        card_9.setImageResource(card_id);
                    }
                    if (cards.length() > 9) {
                        int card_id = getResources().getIdentifier("d" + cards.get(9), "drawable", "es.ixvibex.tute");
                        card_10.setImageResource(card_id);
                    }
                    // Builds a local list for update_info; the my_cards field keeps its earlier
                    // value.
                    ArrayList<String> my_cards = new ArrayList<String>();
                    if (cards != null) {
                        int len = cards.length();
                        for (int i = 0; i < len; i++) {
                            my_cards.add(cards.get(i).toString());
                        }
                    }

                    // 11 is the countdown given when the state comes over HTTP, which carries no
                    // seconds-left value.
                    update_info(current_round, phase, finished, home_games, away_games, triumph, home_score, away_score, my_cards, turn, 11);


                    RequestParams params = new RequestParams();
                    GuinyoteApiClient.getInstance().get("/api/get_game_users/", params, loadUsers);
                    if (mWebSocketClient == null) {
                        connectWebSocket();
                    }

                } else {
                    Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
            // Sends JSON error bodies to the string overload, so both kinds of failure cancel the
            // dialog and show the same toast.
            onFailure(statusCode, headers, (String) null, throwable);
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            progressDialog.cancel();
            Toast.makeText(PlayActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Redraws the board from one state: tricks left, scores and games with the user's team first,
     * the end-of-game flow, the trick area on a new round, the triumph card, the turn marker and
     * the ten hand slots. Both loadData and getSocketData call it, so apart from my_position and
     * position_places it reads only its arguments.
     */
    private void update_info(int current_round, int phase, boolean finished, int home_games, int away_games, String triumph, int home_score, int away_score, ArrayList<String> my_cards, int turn, int seconds_left) {

        // 11 minus current_round gives the tricks left: round 9 shows '2 bazas hasta final' and
        // round 10 the singular '1 baza hasta final'.
        int arrastre_n = 11 - current_round;
        if (arrastre_n != 1) {
            arrastre.setText(String.valueOf(arrastre_n) + " bazas hasta final");
        } else {
            arrastre.setText(String.valueOf(arrastre_n) + " baza hasta final");
        }
        String home_score_string = String.valueOf(home_score);
        String away_score_string = String.valueOf(away_score);

        // Seats 1 and 3 are the home team, so the first, teal line is always the user's own team
        // score and the second, yellow line the rivals'.
        if (my_position == 1 || my_position == 3) {
            score.setText(Html.fromHtml("Puntos:<br><font color=#5ad8bc>" + home_score_string + "</font><br><font color=#fdea1e>" + away_score_string + "</span>"));
        } else {
            score.setText(Html.fromHtml("Puntos:<br><font color=#5ad8bc>" + away_score_string + "</font><br><font color=#fdea1e>" + home_score_string + "</span>"));
        }

        // This block runs on every update whose finished flag is true, so a repeated finished
        // state after the ad was shown takes the else branch and schedules the ranking screen.
        if (finished) {
            // Equal game counts fall through to the losing message for both teams.
            if (away_games > home_games && (my_position == 2 || my_position == 4)) {
                Toast.makeText(PlayActivity.this, "Enhorabuena. Has ganado.", Toast.LENGTH_LONG).show();
                user_has_won = true;
            } else if (home_games > away_games && (my_position == 1 || my_position == 3)) {
                Toast.makeText(PlayActivity.this, "Enhorabuena. Has ganado.", Toast.LENGTH_LONG).show();
                user_has_won = true;
            } else {
                Toast.makeText(PlayActivity.this, "Lo siento. Has perdido.", Toast.LENGTH_LONG).show();
            }
            // The ad shows at most once, and only when it is loaded, played is above 5 and
            // promo_remaining is above 0; its close listener then opens the ranking.
            if (mInterstitialAd.isLoaded() && !interstitialLoaded && played > 5 && promo_remaining > 0) {
                mInterstitialAd.show();
                interstitialLoaded = true;
            } else {
                // Without the ad, the ranking opens after 4 seconds. The task runs on the Timer's
                // own background thread, not on the main thread.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        startRankingActivity();
                    }
                };

                Timer timer = new Timer();
                timer.schedule(task, 4000);
            }

        }
        // A change of round clears the four trick slots, stops every countdown and empties the
        // slot tags, which the move handler reads as 'no card played here yet'.
        if (round != current_round) {
            round = current_round;
            down.setImageResource(R.drawable.blank);
            up.setImageResource(R.drawable.blank);
            left.setImageResource(R.drawable.blank);
            right.setImageResource(R.drawable.blank);

            clock_down.cancel();
            clock_left.cancel();
            clock_right.cancel();
            clock_up.cancel();
            try {
                aux_timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
            user_left_timer.setText("");
            user_up_timer.setText("");
            user_down_timer.setText("");
            user_right_timer.setText("");

            up.setTag("");
            down.setTag("");
            left.setTag("");
            right.setTag("");
        }

        // The triumph card view is shown and triumph_container hidden on every update.
        triumph_view.setVisibility(View.VISIBLE);
        triumph_container.setVisibility(View.GONE);

        int triumph_id = getResources().getIdentifier("d" + triumph, "drawable", "es.ixvibex.tute");
        triumph_view.setImageResource(triumph_id);

        if (my_position == 1 || my_position == 3) {
            games.setText(Html.fromHtml("Partidas:<br><font color=#5ad8bc>" + String.valueOf(home_games) + "</font><br><font color=#fdea1e>" + String.valueOf(away_games) + "</span>"));
        } else {
            games.setText(Html.fromHtml("Partidas:<br><font color=#5ad8bc>" + String.valueOf(away_games) + "</font><br><font color=#fdea1e>" + String.valueOf(home_games) + "</span>"));
        }

        // turn is a seat number that position_places turns into a screen side; a missing entry
        // leaves position empty, so no seat gets the turn marker or countdown.
        String position = "";

        try {
            position = position_places.getString(String.valueOf(turn));
        } catch (JSONException e) {
        }

        if (position.equals("up")) {
            up.setImageResource(R.drawable.circle_turn);
            createCountDownTimer(seconds_left, user_up_timer);
        } else if (position.equals("down")) {
            down.setImageResource(R.drawable.circle_turn);
            createCountDownTimer(seconds_left, user_down_timer);
        } else if (position.equals("left")) {
            left.setImageResource(R.drawable.circle_turn);
            createCountDownTimer(seconds_left, user_left_timer);
        } else if (position.equals("right")) {
            right.setImageResource(R.drawable.circle_turn);
            createCountDownTimer(seconds_left, user_right_timer);
        }

        // All slots are blanked, lowered and untagged first, so a hand that has shrunk leaves no
        // old card or tag behind.
        card_1.setImageResource(R.drawable.blank);
        card_2.setImageResource(R.drawable.blank);
        card_3.setImageResource(R.drawable.blank);
        card_4.setImageResource(R.drawable.blank);
        card_5.setImageResource(R.drawable.blank);
        card_6.setImageResource(R.drawable.blank);
        card_7.setImageResource(R.drawable.blank);
        card_8.setImageResource(R.drawable.blank);
        card_9.setImageResource(R.drawable.blank);
        card_10.setImageResource(R.drawable.blank);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            card_1.setZ(0);
            card_2.setZ(0);
            card_3.setZ(0);
            card_4.setZ(0);
            card_5.setZ(0);
            card_6.setZ(0);
            card_7.setZ(0);
            card_8.setZ(0);
            card_9.setZ(0);
            card_10.setZ(0);
        }

        card_1.setTag("");
        card_2.setTag("");
        card_3.setTag("");
        card_4.setTag("");
        card_5.setTag("");
        card_6.setTag("");
        card_7.setTag("");
        card_8.setTag("");
        card_9.setTag("");
        card_10.setTag("");
        // Cards fill the slots from the left in list order, each raised one Z step above the last
        // so that later cards draw over earlier ones. A 3-card hand puts Z 1, 2 and 3 on slots 1
        // to 3, and slots 4 to 10 stay blank with empty tags.
        if (my_cards.size() > 0) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(0), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_1.setZ(1);
            }
            card_1.setImageResource(card_id);
            card_1.setTag(my_cards.get(0));
        }
        if (my_cards.size() > 1) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(1), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_2.setZ(2);
            }
            card_2.setImageResource(card_id);
            card_2.setTag(my_cards.get(1));
        }
        if (my_cards.size() > 2) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(2), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_3.setZ(3);
            }
            card_3.setImageResource(card_id);
            card_3.setTag(my_cards.get(2));
        }
        if (my_cards.size() > 3) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(3), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_4.setZ(4);
            }
            card_4.setImageResource(card_id);
            card_4.setTag(my_cards.get(3));
        }
        if (my_cards.size() > 4) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(4), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_5.setZ(5);
            }
            card_5.setImageResource(card_id);
            card_5.setTag(my_cards.get(4));
        }
        if (my_cards.size() > 5) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(5), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_6.setZ(6);
            }
            card_6.setImageResource(card_id);
            card_6.setTag(my_cards.get(5));
        }
        if (my_cards.size() > 6) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(6), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_7.setZ(7);
            }
            card_7.setImageResource(card_id);
            card_7.setTag(my_cards.get(6));
        }
        if (my_cards.size() > 7) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(7), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_8.setZ(8);
            }
            card_8.setImageResource(card_id);
            card_8.setTag(my_cards.get(7));
        }
        if (my_cards.size() > 8) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(8), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_9.setZ(9);
            }
            card_9.setImageResource(card_id);
            card_9.setTag(my_cards.get(8));
        }
        if (my_cards.size() > 9) {
            int card_id = getResources().getIdentifier("d" + my_cards.get(9), "drawable", "es.ixvibex.tute");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                card_10.setZ(10);
            }
            card_10.setImageResource(card_id);
            card_10.setTag(my_cards.get(9));
        }
    }

    /**
     * Subtracts each key character's table index from the encoded character's index, wrapping
     * modulo the table length. 'e' (index 4) with key 'c' (index 2) gives index 2, 'c'; 'c' with
     * key 'e' gives -2 + 63 = 61, '9'. The key must be at least as long as v, and a character
     * outside the table counts as index -1.
     */
    private String decode_v(String v, String key) {
        String r = "";
        for (int i = 0; i < v.length(); i++) {
            int dict_pos = dict.indexOf(v.charAt(i)) - dict.indexOf(key.charAt(i));
            if (dict_pos < 0) {
                // A negative difference wraps back into the table.
                dict_pos += dict.length();
            }
            r += dict.charAt(dict_pos);
        }
        return r;
    }

    /**
     * Parses a full-state line of space-separated fields. Field 0 is the round, 3 the phase, 4 and
     * 5 the games, 6 and 7 the scores and 8 the triumph; 9 to 12 hold one hand per seat, 13 the
     * turn and 14 the seconds left. Games, scores, triumph and turn are written to the fields
     * directly before update_info redraws.
     */
    private void getSocketData(String data) {
        String[] splited = data.split(" ");
        String[] hand1;
        String[] hand2;
        String[] hand3;
        String[] hand4;
        String my_hand;

        int new_round = Integer.parseInt(splited[0]);
        int new_phase = Integer.parseInt(splited[3]);
        boolean new_finished = splited[0] == null;
        home_games = Integer.parseInt(splited[4]);
        away_games = Integer.parseInt(splited[5]);
        home_score = Integer.parseInt(splited[6]);
        away_score = Integer.parseInt(splited[7]);
        triumph = splited[8];
        turn = Integer.parseInt(splited[13]);
        int seconds_left = Integer.parseInt(splited[14]);

        // Each hand field starts with a one-digit seat number and a comma; only the hand whose
        // seat equals my_position is decoded.
        if (splited[9] != null) {

            hand1 = splited[9].split(",");
            hand2 = splited[10].split(",");
            hand3 = splited[11].split(",");
            hand4 = splited[12].split(",");

            // For a field '3,Xy' and my_position 3, substring(2) drops '3,' and leaves 'Xy' for
            // decode_v. If no seat matches, the hand string is empty, and it decodes to a list
            // holding one empty string, which leaves slot 1 with an empty tag.
            if (Integer.parseInt(hand1[0]) == my_position) {
                my_hand = splited[9].substring(2);
            } else if (Integer.parseInt(hand2[0]) == my_position) {
                my_hand = splited[10].substring(2);
            } else if (Integer.parseInt(hand3[0]) == my_position) {
                my_hand = splited[11].substring(2);
            } else if (Integer.parseInt(hand4[0]) == my_position) {
                my_hand = splited[12].substring(2);
            } else {
                my_hand = "";
            }
            // decode_v yields a comma list of card codes, which becomes the hand in slot order.
            my_cards = new ArrayList<String>(Arrays.asList(decode_v(my_hand, key).split(",")));
        } else {
            my_cards = new ArrayList<String>();
        }

        update_info(new_round, new_phase, new_finished, home_games, away_games, triumph, home_score, away_score, my_cards, turn, seconds_left);
    }

    // Shows a sing message next to the position of the user who sang
    private void showMessageByPosition(String username, String msg) {
        // Below API 30 the default text toast view is restyled, with its background tinted white
        // and its text black. From API 30 a text toast may have no view to restyle, so the else
        // branch inflates custom_toast instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            Toast toast = Toast.makeText(PlayActivity.this, msg, Toast.LENGTH_LONG);
            View toastView = toast.getView();


            toastView.getBackground().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            TextView v = (TextView) toastView.findViewById(android.R.id.message);
            v.setTextColor(Color.BLACK);

            // The speaker is placed by matching the name against the three other seat labels; any
            // other name, including the user's own, places the toast at the bottom.
            if (username.equals(user_up.getText())) {
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 120);
            } else if (username.equals(user_left.getText())) {
                toast.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL, 10, -50);
            } else if (username.equals(user_right.getText())) {
                toast.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL, 10, -50);
            } else {
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 300);
            }

            toast.show();
        } else {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.custom_toast,
                    (ViewGroup) findViewById(R.id.custom_toast_container));

            // set a message
            TextView text = (TextView) layout.findViewById(R.id.text);
            text.setText(msg);
            Toast toast = new Toast(getApplicationContext());

            toast.setView(layout);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setDuration(Toast.LENGTH_LONG);

            if (username.equals(user_up.getText())) {
                toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 120);
            } else if (username.equals(user_left.getText())) {
                toast.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL, 10, -50);
            } else if (username.equals(user_right.getText())) {
                toast.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL, 10, -50);
            } else {
                toast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 300);
            }

            toast.show();
        }
    }

    /**
     * On a malformed URI it returns without creating a client, leaving mWebSocketClient null, so
     * the next successful loadData tries again.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI(CustomApplication.ws_host + game + "?subscribe-broadcast");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
            }

            @Override
            public void onMessage(final String msg) {
                // Callbacks arrive on the socket's own thread, so all handling moves to the main
                // thread, where the views live and the HTTP handlers and heartbeat checker also
                // change the same fields.
                PlayActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Markers are tested in this order and the first match wins. Any message
                        // that matches none, is longer than 10 characters and is not 'Created' is
                        // parsed as a full state line.
                        if (msg.equals("heartbeat")) {
                            missed_heartbeats = 0;
                        } else if (msg.contains("-.-.-.")) {
                            // The text before 'result' carries the announcement and the text after
                            // it the two scores. For '-.-.-. P canta las 20result45 60' the home
                            // score becomes 45 and the away score 60, and 'P canta las 20' is what
                            // gets shown.
                            String sing_info = msg.split("result")[0];
                            String username = sing_info.split("-.-.-. ")[1];
                            String result_data = msg.split("result")[1];
                            home_score = Integer.parseInt(result_data.split(" ")[0]);
                            away_score = Integer.parseInt(result_data.split(" ")[1]);
                            String home_score_string = String.valueOf(home_score);
                            String away_score_string = String.valueOf(away_score);
                            if (my_position == 1 || my_position == 3) {
                                score.setText(Html.fromHtml("Puntos:<br><font color=#5ad8bc>" + home_score_string + "</font><br><font color=#fdea1e>" + away_score_string + "</span>"));
                            } else {
                                score.setText(Html.fromHtml("Puntos:<br><font color=#5ad8bc>" + away_score_string + "</font><br><font color=#fdea1e>" + home_score_string + "</span>"));
                            }
                            if (my_position == 1 || my_position == 3) {
                                games.setText(Html.fromHtml("Partidas:<br><font color=#5ad8bc>" + String.valueOf(home_games) + "</font><br><font color=#fdea1e>" + String.valueOf(away_games) + "</span>"));
                            } else {
                                games.setText(Html.fromHtml("Partidas:<br><font color=#5ad8bc>" + String.valueOf(away_games) + "</font><br><font color=#fdea1e>" + String.valueOf(home_games) + "</span>"));
                            }

                            //Show message on the user who sings
                            if (username.length() > 2) {
                                String user_sing = username.split(" canta ")[0];

                                showMessageByPosition(user_sing, username);
                            }
                        } else if (msg.contains("###@@@")) {

                            // Move lines are space-separated: the played card is at index 2, the
                            // seat that played at 3, the next seat at 4 and optional seconds left
                            // at 5. Seconds default to 11 when the field is absent or cannot be
                            // parsed. An empty card field only moves the turn marker.
                            String[] move_data = msg.split(" ");
                            String card_played = move_data[2];
                            int last_turn = Integer.parseInt(move_data[3]);

                            turn = Integer.parseInt(move_data[4]);
                            int seconds_left = 11;
                            if(move_data.length > 5) {
                                try {
                                    seconds_left = Integer.parseInt(move_data[5]);
                                } catch (Exception ex) {
                                }
                            }

                            if (!card_played.equals("")){
                                clock_down.cancel();
                                clock_left.cancel();
                                clock_right.cancel();
                                clock_up.cancel();
                                try {
                                    aux_timer.cancel();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                user_left_timer.setText("");
                                user_up_timer.setText("");
                                user_down_timer.setText("");
                                user_right_timer.setText("");

                                //Show the played card
                                try {
                                    // last_turn is the seat that played; its screen side decides
                                    // which trick slot shows the card.
                                    String position = position_places.getString(String.valueOf(last_turn));
                                    int card_id = getResources().getIdentifier("d" + card_played, "drawable", "es.ixvibex.tute");
                                    if (position.equals("up")) {
                                        up.setImageResource(R.drawable.blank);
                                        up.setImageResource(card_id);
                                        // 'c' marks the slot as holding a card for this trick; the
                                        // turn check below and every reset read or clear it.
                                        up.setTag("c");
                                    }
                                    if (position.equals("down")) {
                                        // The bottom side is the local player, so the played card
                                        // is also removed from whichever hand slot carries its
                                        // tag.
                                        down.setImageResource(R.drawable.blank);
                                        down.setImageResource(card_id);
                                        down.setTag("c");
                                        //Remove card from my hand
                                        if (((String) card_1.getTag()).equals(card_played)) {
                                            card_1.setImageResource(R.drawable.blank);
                                            card_1.setTag("");
                                        }
                                        if (((String) card_2.getTag()).equals(card_played)) {
                                            card_2.setImageResource(R.drawable.blank);
                                            card_2.setTag("");
                                        }
                                        if (((String) card_3.getTag()).equals(card_played)) {
                                            card_3.setImageResource(R.drawable.blank);
                                            card_3.setTag("");
                                        }
                                        if (((String) card_4.getTag()).equals(card_played)) {
                                            card_4.setImageResource(R.drawable.blank);
                                            card_4.setTag("");
                                        }
                                        if (((String) card_5.getTag()).equals(card_played)) {
                                            card_5.setImageResource(R.drawable.blank);
                                            card_5.setTag("");
                                        }
                                        if (((String) card_6.getTag()).equals(card_played)) {
                                            card_6.setImageResource(R.drawable.blank);
                                            card_6.setTag("");
                                        }
                                        if (((String) card_7.getTag()).equals(card_played)) {
                                            card_7.setImageResource(R.drawable.blank);
                                            card_7.setTag("");
                                        }
                                        if (((String) card_8.getTag()).equals(card_played)) {
                                            card_8.setImageResource(R.drawable.blank);
                                            card_8.setTag("");
                                        }
                                        if (((String) card_9.getTag()).equals(card_played)) {
                                            card_9.setImageResource(R.drawable.blank);
                                            card_9.setTag("");
                                        }
                                        if (((String) card_10.getTag()).equals(card_played)) {
                                            card_10.setImageResource(R.drawable.blank);
                                            card_10.setTag("");
                                        }
                                    }
                                    if (position.equals("left")) {
                                        left.setImageResource(R.drawable.blank);
                                        left.setImageResource(card_id);
                                        left.setTag("c");
                                    }
                                    if (position.equals("right")) {
                                        right.setImageResource(R.drawable.blank);
                                        right.setImageResource(card_id);
                                        right.setTag("c");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // The marker moves only when the turn changed and at least one trick
                            // slot is still empty. Once all four tags are 'c' the trick is full,
                            // and the '<><><>' message clears it.
                            if (last_turn != turn && (String.valueOf(up.getTag()).equals("") || String.valueOf(down.getTag()).equals("") || String.valueOf(left.getTag()).equals("") || String.valueOf(right.getTag()).equals(""))) {
                                String position = "";

                                try {
                                    position = position_places.getString(String.valueOf(turn));
                                } catch (JSONException e) {
                                }
                                clock_down.cancel();
                                clock_left.cancel();
                                clock_right.cancel();
                                clock_up.cancel();
                                user_left_timer.setText("");
                                user_up_timer.setText("");
                                user_down_timer.setText("");
                                user_right_timer.setText("");
                                if (position.equals("up")) {
                                    up.setImageResource(R.drawable.circle_turn);
                                    createCountDownTimer(seconds_left, user_up_timer);
                                } else if (position.equals("down")) {
                                    down.setImageResource(R.drawable.circle_turn);
                                    createCountDownTimer(seconds_left, user_down_timer);
                                } else if (position.equals("left")) {
                                    left.setImageResource(R.drawable.circle_turn);
                                    createCountDownTimer(seconds_left, user_left_timer);
                                } else if (position.equals("right")) {
                                    right.setImageResource(R.drawable.circle_turn);
                                    createCountDownTimer(seconds_left, user_right_timer);
                                }
                            }
                        } else if (msg.contains("::::::")) {
                            // Shows the text after the marker, then refetches the whole state
                            // through loadData.
                            String server_msg = msg.split(":::::: ")[1];
                            Toast.makeText(PlayActivity.this, server_msg, Toast.LENGTH_LONG).show();
                            RequestParams params = new RequestParams();
                            GuinyoteApiClient.getInstance().get("/get_data/", params, loadData);
                        } else if (msg.contains("<><><>")) {
                            // Field 1 names the winning team: '1' for the home seats 1 and 3, '2'
                            // for the away seats 2 and 4. A win by the other team shows the losing
                            // message, and any other value keeps the winning one. For my_position
                            // 4 and winner '1' the toast says the round was lost.
                            String round_winner = msg.split(" ")[1];
                            down.setImageResource(R.drawable.blank);
                            up.setImageResource(R.drawable.blank);
                            left.setImageResource(R.drawable.blank);
                            right.setImageResource(R.drawable.blank);

                            clock_down.cancel();
                            clock_left.cancel();
                            clock_right.cancel();
                            clock_up.cancel();

                            user_left_timer.setText("");
                            user_up_timer.setText("");
                            user_down_timer.setText("");
                            user_right_timer.setText("");

                            up.setTag("");
                            down.setTag("");
                            left.setTag("");
                            right.setTag("");

                            String result_msg = "Has ganado esta ronda";
                            if ((round_winner.equals("1") && (my_position == 2 || my_position == 4)) || (round_winner.equals("2") && (my_position == 1 || my_position == 3))) {
                                result_msg = "Has perdido esta ronda";
                            }
                            Toast.makeText(PlayActivity.this, result_msg, Toast.LENGTH_LONG).show();
                        } else if (!msg.equals("Created") && msg.length() > 10) {
                            getSocketData(msg);
                        } else {
                            // 'Created' and messages of 10 characters or fewer trigger a full
                            // refetch instead of a parse.
                            RequestParams params = new RequestParams();
                            GuinyoteApiClient.getInstance().get("/get_data/", params, loadData);
                        }
                    }
                });
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {
            }
        };
        // 0 turns off the library's own lost-connection check; the heartbeat counter in
        // mStatusChecker takes that role.
        mWebSocketClient.setConnectionLostTimeout(0);
        mWebSocketClient.connect();
    }

    public void startRankingActivity() {
        // Stops the heartbeat chain before leaving so no reconnect or refetch runs afterwards,
        // passes the result flag and finishes this screen so that back does not return to the
        // ended game.
        stopRepeatingTask();
        Intent myIntent = new Intent().setClass(this, RankingActivity.class);
        myIntent.putExtra("user_has_won", user_has_won);
        startActivity(myIntent);
        finish();
    }

    /**
     * Shows the help button with the rules dialog, and shows the notification and profile buttons
     * only when CustomApplication reports a logged-in user.
     */
    public void setupActionBar(){
        super.setupActionBar();

        helpButton.setVisibility(View.VISIBLE);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PlayActivity.this);
                String helpText = "La partida concluye al ganar la pareja un coto (3 partidas)\n\n" +
                        "Cada jugador tiene un máximo de 10 segundos para realizar su tirada. Si pasado " +
                        "ese tiempo, el jugador no ha efectuado su tirada, la máquina jugará por él " +
                        "ese turno\n\n" +
                        "Si un jugador abandona la partida o permanece inactivo durante más de un " +
                        "minuto, la máquina jugará por él. Si vuelve a la partida, podrá retomar el " +
                        "control de la misma pulsando una de sus cartas para que la máquina deje " +
                        "de tirar por él\n\n" +
                        "Si se cierra el navegador o la aplicación en mitad de una partida, se puede " +
                        "volver a la misma haciendo click en jugar ya que el sistema redirigirá al " +
                        "jugador a la partida en curso\n\n" +
                        "Se pueden reordenar las cartas con una pulsación larga.";

                // The single 'Cerrar' button only dismisses the dialog; no game state changes.
                builder.setTitle("Tute").setMessage(helpText).setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        if (CustomApplication.loggedIn){
            notificationsButton.setVisibility(View.VISIBLE);
            profileButton.setVisibility(View.VISIBLE);
        } else{
            notificationsButton.setVisibility(View.GONE);
            profileButton.setVisibility(View.GONE);
        }
    }
}
