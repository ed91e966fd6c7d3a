/*
 * Shows a paged leaderboard with two modes, individual and couples, loaded from the game server.
 * The mode is chosen with a spinner and pages are changed with the previous and next buttons. Each
 * action calls getRanking, which empties the shared users list and sends an asynchronous request.
 * The loadRanking handler then refills that list, stores the page counters for the active mode and
 * redraws through UsersAdapter. After a win, it also asks Play for an in-app review, and it loads
 * banner ads for logged-in users.
 */
package es.ixvibex.tute.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class RankingActivity extends GuinyoteActivity {

    /**
     * Holds whichever banner was loaded last, either the layout banner from onCreate or one
     * inflated inside an ad row, so onDestroy can release it.
     */
    private AdView listAd;
    ListView userList;
    UsersAdapter userAdapter;
    /**
     * The same list object is the adapter's backing store, so loadRanking fills it in place and
     * getRanking empties it through the adapter; replacing it would disconnect the list view.
     */
    ArrayList<JSONObject> users = new ArrayList<JSONObject>();
    Boolean usersLoaded = false;
    Button prevButton;
    Button nextButton;
    Button helpButton;
    TextView title;
    Spinner spinner1;
    /**
     * Must match the page size the server uses, because getView turns a row index into an overall
     * rank with it.
     */
    int resultsPerPage = 50;
    /**
     * Pages are 1-based once a reply has arrived; 0 means no page is known yet, and getRanking
     * then sends no page parameter.
     */
    int pageNumber = 0;
    int pageNumberCouple = 0;
    int totalPages = 0;
    int totalPagesCouple = 0;
    String userName = "";
    int promo_remaining = 0;
    int per = 0;
    /**
     * Either "ind" or "couple"; it picks which counters loadRanking updates and which ones the
     * buttons and getView use.
     */
    String selection = "ind";
    /**
     * Set from the launching intent; only when it is true is a review flow requested.
     */
    boolean user_has_won = false;
    ReviewManager manager;
    ReviewInfo reviewInfo;


    JsonHttpResponseHandler joinRoomHandler = new JsonHttpResponseHandler(){

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            // The reply is treated as failed unless its status field is exactly "OK".
            try {
                if (!response.getString("status").equals("OK")) {
                    Toast.makeText(RankingActivity.this, "No puedes cantar", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RankingActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RankingActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    JsonHttpResponseHandler loadRanking = new JsonHttpResponseHandler(){

        @Override
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    // The mode is read when the reply arrives. The spinner listener assigns
                    // selection right after calling getRanking, and the asynchronous reply comes
                    // later, so it is filed under the new mode.
                    if (selection == "ind") {
                        pageNumber = response.getInt("number");
                        totalPages = response.getInt("num_pages");

                        // promo_remaining arrives as a string, so it is parsed; a non-numeric
                        // value throws and falls into the catch.
                        promo_remaining = Integer.parseInt(response.getString("promo_remaining"));
                    } else {
                        pageNumberCouple = response.getInt("number");
                        totalPagesCouple = response.getInt("num_pages");
                    }

                    // These locals shadow the fields so the title and button states use this
                    // reply's values whichever mode it belongs to.
                    int pageNumber  = response.getInt("number");
                    int totalPages = response.getInt("num_pages");
                    userName = response.getString("user");

                    title.setText("Página " + String.valueOf(pageNumber) + " de " + String.valueOf(totalPages));


                    // The buttons only step inside 1..totalPages. For example, on page 1 of 3 only
                    // next is enabled, so the page counters never go below 1 or above the page
                    // count.
                    prevButton.setEnabled(pageNumber > 1);
                    nextButton.setEnabled(pageNumber < totalPages);

                    JSONArray teamList = (JSONArray)response.get("user_data");

                    // The list is cleared again here because getRanking's earlier clear may have
                    // been followed by another reply.
                    users.clear();

                    for (int i = 0; i < teamList.length(); i++) {
                        JSONObject team = (JSONObject)teamList.get(i);
                        users.add(team);
                    }

                    // usersLoaded is set only after the whole array has been copied; a failure
                    // partway leaves earlier rows in the list.
                    usersLoaded = true;
                } else {
                    Toast.makeText(RankingActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RankingActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }

            // This runs whether the reply succeeded or not, so the list always redraws and shows
            // whatever is now in users, which may be nothing.
            UsersAdapter adapter = (UsersAdapter) userList.getAdapter();

            adapter.notifyDataSetChanged();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RankingActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ranking);

        try {
            // getExtras() is null when the activity was started without extras; the catch then
            // leaves user_has_won false.
            user_has_won = getIntent().getExtras().getBoolean("user_has_won");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The layout banner is only requested for logged-in users; otherwise listAd stays null
        // here.
        if (CustomApplication.loggedIn == true) {
            listAd = (AdView)this.findViewById(R.id.adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();

            listAd.loadAd(adRequest);
        }
    }

    @Override
    public void initComponents() {
        super.initComponents();

        userList = (ListView)findViewById(R.id.userList);
        spinner1 = (Spinner) findViewById(R.id.spinner1);


        // Rows are display only: they can't be clicked, and their children don't take focus.
        userList.setClickable(false);
        userList.setItemsCanFocus(false);

        // The adapter wraps the users field itself, so it sees every change that loadRanking
        // makes.
        userAdapter = new UsersAdapter(this, R.layout.team_cell, users);
        userList.setAdapter(userAdapter);

        title = (TextView)findViewById(R.id.title);
        prevButton = (Button)findViewById(R.id.prev);
        nextButton = (Button)findViewById(R.id.next);
        helpButton = (Button)findViewById(R.id.helpButton);

        final String helpText = "La puntuación sigue un sistema ELO:\n\n- Básicamente, " +
                "ganar a un jugador con buen ranking te dará muchos puntos y perder contra un " +
                "jugador con ranking bajo te hará perder muchos puntos. Como juegas contra una " +
                "pareja de jugadores, se hace primero la media de tus dos oponentes y se calcula " +
                "en base a eso y tu ranking. \n\n- ¿por qué tan complicado? Porque si se usaran " +
                "fórmulas más sencillas como el porcentaje de victorias, un usuario podría hacer " +
                "trampas jugando siempre con jugadores malos que le darían un gran porcentaje " +
                "de victorias\nAparte del ELO, cada 140horas sin jugar se restan 2 puntos. Y " +
                "luego están los puntos ganados en los torneos, que vienen especificados en una " +
                "tabla para cada ronda en función del tipo de torneo.\n\nLa puntuación ELO de " +
                "un jugador se determina a partir de sus resultados contra otros jugadores. La " +
                "diferencia de la puntuación Elo entre dos jugadores determina una probabilidad " +
                "estimada de puntuación entre ellos, llamada \"puntuación esperada\" o expectativa. " +
                "La puntuación esperada de un jugador es su probabilidad de ganar. Por ejemplo, " +
                "una puntuación esperada de 0,75 puede representar un 75% de opciones de ganar y " +
                "un 25% de probabilidades de perder. \n\nSi el jugador A tiene una puntuación " +
                "ELO Ra y el jugador B tiene una puntuación ELO Rb, la fórmula exacta (usando una" +
                " función logística) para obtener el nuevo ránking del jugador A es\n\n" +
                "Ra' = Ra + K * (resultado - Ea).\ndonde K es un factor constante de valor 6, 'resultado' " +
                "es 1 si el jugador A gana y 0 si pierde y Ea es la probabilidad estimada de que " +
                "el jugador A gane al jugador B y se calcula así\nQa = 10 elevado a (Ra/400) , Qb = 10 " +
                "elevado a (Rb/400) y Ea = Qa / (Qa + Qb)\nEjemplo: El jugador A tiene un ranking " +
                "de 1450 y el jugador B (llamamos jugador B a la media de la pareja contraria) tiene " +
                "un ranking de 1400. El jugador A gana la partida.\nQa = 10 elevado a (1450/400) => " +
                "Qa = 4216.96, Qb = 10 elevado a (1400/400) => Qb = 3162.28, Ea = 4216.96 / " +
                "(4216.96 + 3162.28) = 0.571, resultado = 1\nRa' = 1450 + 6 * (1 - 0.571) = 1452.57." ;

        // Opens a dialog with the static explanation of how ELO scoring works; the text is built
        // once and captured by the listener.
        helpButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        RankingActivity.this);

                alertDialog.setTitle("¿Cómo funcionan los rankings?");

                alertDialog.setMessage(helpText);

                alertDialog.setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                alertDialog.create().show();
            }

        });

        // Moves the active mode's counter before fetching, and the reply then overwrites it with
        // the page the server reports.
        prevButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (selection.equals("ind")) {
                    pageNumber -= 1;
                    getRanking(pageNumber, "ind");
                } else {
                    pageNumberCouple -= 1;
                    getRanking(pageNumberCouple, "couple");
                }

            }

        });

        nextButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                if (selection.equals("ind")) {
                    pageNumber += 1;
                    getRanking(pageNumber, "ind");
                } else {
                    pageNumberCouple += 1;
                    getRanking(pageNumberCouple, "couple");
                }
            }

        });

        // Each mode keeps its own page counter, so switching back returns to the page last shown
        // in that mode.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (String.valueOf(spinner1.getSelectedItem()).equals("Individual")) {
                    getRanking(pageNumber, "ind");
                    selection = "ind";
                } else {
                    getRanking(pageNumberCouple, "couple");
                    selection = "couple";
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // reviewInfo is null on the first pass, so the first individual page is fetched here with
        // pageNumber 0, meaning no page parameter is sent.
        if (reviewInfo == null) {
            getRanking(pageNumber, "ind");
            Log.d("DEBUG", "USER_HAS_WON " + String.valueOf(user_has_won));
            // The review flow is requested only after a win; launchRating is called only when the
            // request succeeds, with manager and reviewInfo already set.
            if ( user_has_won ) {
                manager = ReviewManagerFactory.create(this);
                Task<ReviewInfo> request = manager.requestReviewFlow();
                request.addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        // We can get the ReviewInfo object
                        reviewInfo = task.getResult();
                        launchRating();
                        Log.d("DEBUG", "launch rating");
                    } else {
                        // There was some problem, log the error.
                        Log.d("DEBUG", "ERROR SHOWING REVIEW");
                    }
                });
            }
        }

    }

    public void getRanking(int page, String type) {

        // Clearing through the adapter empties the shared users list straight away, so the old
        // rows vanish while the request is in flight.
        userAdapter.clear();

        RequestParams requestParams = new RequestParams();

        // A page of 0 sends no page parameter and leaves the choice of page to the server; the
        // number the server returns then becomes the stored page.
        if (page != 0) {
            requestParams.put("page", page);
        }

        // Any type other than "ind" goes to the couples endpoint. Both endpoints use loadRanking,
        // which looks at selection to tell the replies apart.
        if (type.equals("ind")) {
            GuinyoteApiClient.getInstance().get("/api/ranking/", requestParams, loadRanking);
        } else {
            GuinyoteApiClient.getInstance().get("/api/ranking_multi/", requestParams, loadRanking);
        }

        UsersAdapter adapter = (UsersAdapter) userList.getAdapter();

        adapter.notifyDataSetChanged();
    }

    /**
     * Needs the manager and reviewInfo set by the completed review request; its result is only
     * logged.
     */
    private void launchRating() {
        Task<Void> flow = manager.launchReviewFlow(this, reviewInfo);
        flow.addOnCompleteListener(task -> {
            // Nothing important to do here
            Log.d("DEBUG", "task completed");
        });
    }

    /**
     * Turns each JSON entry in users into a ranking row and highlights the row of the logged-in
     * user; it can also produce an ad row.
     */
    private class UsersAdapter extends ArrayAdapter<JSONObject> {

        private ArrayList<JSONObject> items;

        public UsersAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            // The count comes straight from the shared list, so it always matches what loadRanking
            // last stored.
            return this.items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            if (this.items.size() == 0 || position != 9999) {
                if (position <= this.items.size()) {
                    // A recycled view is reused only if it is a user row; an ad row, recognised by
                    // its listAdUsers child, is replaced with a freshly inflated user_cell.
                    if (v == null || v.findViewById(R.id.listAdUsers) != null) {
                        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.user_cell, null);
                    }

                    TextView user_pos_view = (TextView) v.findViewById(R.id.user_pos);
                    TextView user_played_view = (TextView) v.findViewById(R.id.user_played);
                    TextView user_won_view = (TextView) v.findViewById(R.id.user_won);
                    TextView user_percentage_view = (TextView) v.findViewById(R.id.user_percentage);
                    TextView user_points_view = (TextView) v.findViewById(R.id.user_points);
                    TextView user_name_view = (TextView) v.findViewById(R.id.user_name);
                    LinearLayout cell_view = (LinearLayout) v.findViewById(R.id.cell);
                    // The background is reset first, because a recycled row may still carry the
                    // highlight from another user.
                    cell_view.setBackgroundColor(Color.WHITE);

                    JSONObject user = position > 99999 ? this.items.get(--position) : this.items.get(position);

                    try {
                        if (selection == "ind") {
                            // The rank shown is the overall position, not the row index. For
                            // example, row 0 on page 3 gives 0 + 1 + (3 - 1) * 50 = 101.
                            user_pos_view.setText(String.valueOf(position + 1 + ((pageNumber-1) * resultsPerPage)));
                        } else {
                            user_pos_view.setText(String.valueOf(position + 1 + ((pageNumberCouple-1) * resultsPerPage)));
                        }
                        user_name_view.setText(user.getString("name"));
                        // Points and percentage are shown with two decimals; a missing or
                        // non-numeric field throws and shows the display-error toast.
                        user_points_view.setText(String.format("%.2f", user.getDouble("points")));
                        user_played_view.setText(user.getString("played"));
                        user_won_view.setText(user.getString("won"));
                        user_percentage_view.setText(String.format("%.2f", user.getDouble("per")));

                        String userName = user.getString("name");

                        // The highlighted row is the one whose name equals the user field from the
                        // last ranking reply.
                        if (userName.equals(RankingActivity.this.userName)) {
                            cell_view.setBackgroundColor(0xFFDFF0D8);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(RankingActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                // Ad rows reuse a recycled view only if it already holds the listAdUsers banner;
                // otherwise ad_cell_table is inflated and, for logged-in users, an ad is
                // requested.
                if (v == null || v.findViewById(R.id.listAdUsers) == null) {
                    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    v = vi.inflate(R.layout.ad_cell_table, null);

                    if (CustomApplication.loggedIn == true) {
                        // Storing this banner in listAd replaces the reference to the layout
                        // banner, so onDestroy releases only the latest one.
                        listAd = (AdView)v.findViewById(R.id.listAdUsers);

                        AdRequest adRequest = new AdRequest.Builder()
                                .build();

                        listAd.loadAd(adRequest);
                    }
                }
            }

            return(v);
        }

    }

    @Override
    public void onDestroy() {
        // listAd may be null when the user was never logged in, because no banner was assigned
        // then.
        if (listAd != null) {
            listAd.destroy();
        }

        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();
    }

}
