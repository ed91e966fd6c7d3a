/*
 * Runs the lobby screen of the card game: a general chat, plus a list of four-seat tables that the
 * player can join, make private for a while after watching a rewarded video, or use to report chat
 * users. Table state arrives two ways, and both write into the shared rooms list that RoomsAdapter
 * draws. A Handler task polls the rooms endpoint every mInterval milliseconds through loadRooms,
 * and a WebSocket pushes seat updates, game-start notices and chat lines. onCreate must assign
 * mHandler before startRepeatingTask, because the poll's finally block posts itself back through
 * that handler. When a poll or a socket notice shows the player in a game, polling stops and
 * PlayActivity opens. The private-room flow runs makeRoomPrivate, the rewarded video, onRewarded
 * and then reward_response, passing the room id and the generated key through fields.
 */
package es.ixvibex.tute.activities;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import es.ixvibex.tute.CustomApplication;
import es.ixvibex.tute.R;
import es.ixvibex.tute.network.GuinyoteApiClient;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.Header;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the rewarded video listener; only onRewarded and onRewardedVideoAdClosed do
 * anything, and the other callbacks are empty.
 */
public class RoomsActivity extends GuinyoteActivity implements RewardedVideoAdListener {
    Button sendButton;
    EditText chatText;
    RoomsAdapter roomAdapter;
    ListView roomList;
    ListView chatList;
    Button helpButton;
    ChatAdapter chatAdapter;
    /**
     * The join request being built. Each seat button's click replaces it, so enterPassword's OK
     * handler can add the typed password to the same params before sending them.
     */
    RequestParams parameters;
    private AdView listAd;
    /**
     * Poll period in milliseconds. It starts at 10 seconds and becomes 60 seconds once the socket
     * delivers its first seat update; the new value takes effect the next time the task posts
     * itself.
     */
    private int mInterval = 10000;
    /**
     * Raw JSON array from the last blacklist reply; blackList below holds its names as plain
     * strings.
     */
    JSONArray blackJSONList = new JSONArray();
    /**
     * Names whose chat lines onMessage drops instead of adding to chats.
     */
    List<String> blackList = new ArrayList<String>();
    /**
     * The same list object backs RoomsAdapter. It has to be changed in place (set, add) and then
     * followed by notifyDataSetChanged; if it were replaced by a new list, the adapter would keep
     * drawing the old one.
     */
    ArrayList<JSONObject> rooms = new ArrayList<JSONObject>();
    /**
     * Raw chat lines in arrival order, filled only by the socket's onMessage and drawn by
     * ChatAdapter.
     */
    ArrayList<String> chats = new ArrayList<String>();
    Boolean roomsLoaded = false;
    /**
     * Refreshed on each poll; when it is the text "null", every row hides its couple-join buttons.
     */
    String partner = "";
    /**
     * Set by the blacklist reply. It hides the report button on the player's own chat lines, and
     * its length feeds the code built in onRewarded.
     */
    String my_name = "";
    /**
     * Set on each poll and compared against the space-separated ids in a game-start socket
     * message.
     */
    String user_id = "";
    /**
     * Games played and won, refreshed on each poll; their sum feeds the privacy code in
     * onRewarded.
     */
    Integer played = 0;
    Integer won = 0;
    /**
     * Privacy state shared across the private-room flow. The room id and name are set by a row's
     * private button, read by onRewarded and reward_response; password keeps the generated key for
     * display and copying.
     */
    String privacy_code = "";
    String private_room_id = "";
    String private_room_name = "";
    String password = "";

    /**
     * Besides the blocked names, this reply also supplies my_name. Names are appended to blackList
     * on every successful reply, so after getBlackList runs again a name can appear twice;
     * contains() gives the same answer either way.
     */
    JsonHttpResponseHandler black_list_response = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    Log.d("DEBUG", response.getString("my_name"));
                    my_name = response.getString("my_name");
                    blackJSONList = response.getJSONArray("black_list");
                    for(int i = 0; i < blackJSONList.length(); i++){
                        blackList.add(blackJSONList.getString(i));
                    }
                } else {
                    Toast.makeText(RoomsActivity.this, "Error al enviar mensaje", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                // Missing keys or wrong types in the reply land here as exceptions, so a malformed
                // reply only shows the toast and leaves the lists as they were.
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Handles the reply to reportUser. A non-OK status shows the server's own message text.
     */
    JsonHttpResponseHandler reportHandler = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    Toast.makeText(RoomsActivity.this, "Reportado", Toast.LENGTH_LONG).show();
                    // Fetches the blacklist again so that any change the server made after the
                    // report reaches the chat filter in onMessage.
                    getBlackList();
                } else {
                    Toast.makeText(RoomsActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Only failures are shown. A successful send needs no UI change here, because chat lines are
     * added to chats solely from the socket.
     */
    JsonHttpResponseHandler message_response = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    //NOP
                } else {
                    Toast.makeText(RoomsActivity.this, "Error al enviar mensaje", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();

        }
    };


    /**
     * Sends the typed text as the message query parameter of a GET request, with no emptiness
     * check, so an empty field is sent as an empty message.
     */
    public void sendMessage(){
        RequestParams params = new RequestParams();
        params.put("message", String.valueOf(this.chatText.getText()));
        // The field can be cleared right away because its text has already been copied into
        // params.
        this.chatText.setText("");
        GuinyoteApiClient.getInstance().get("/send_message/", params, message_response);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rooms);
        // Loads the banner at the top of the lobby.
        this.listAd = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        this.listAd.loadAd(adRequest);

        this.sendButton = (Button) findViewById(R.id.sendButton);
        this.chatText = (EditText) findViewById(R.id.sendText);
        this.chatList = (ListView) findViewById(R.id.chatText);
        this.roomList = (ListView) findViewById(R.id.roomList);
        this.helpButton = (Button) findViewById(R.id.helpButton);

        // Row taps are not used; the seat, couple and private buttons inside each cell take the
        // clicks.
        roomList.setClickable(false);
        roomList.setItemsCanFocus(false);

        // Use an activity context to get the rewarded video instance.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");

        // The rewarded video is loaded right away, so that makeRoomPrivate finds it ready when the
        // player asks for a private room.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        mRewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();

        this.helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Static help text describing the chat, the seats, partners sitting opposite,
                // timers and reconnecting to a running game.
                new android.app.AlertDialog.Builder(RoomsActivity.this)
                        .setTitle("Tute")
                        .setMessage("En esta pantalla aparecen 2 secciones:\n\n" +
                                "- La primera es el chat general para comunicarse con otros jugadores.\n\n" +
                                "- La segunda es una lista con todas las mesas disponibles para jugar. Cada mesa representa una mesa real con capacidad para cuatro jugadores en posiciones norte, sur, este, oeste. Si la mesa está vacía aparecen 4 iconos de cabezas que representan huecos que el usuario puede ocupar pulsando sobre los mismos. Cuando un jugador pulsa sobre ese icono, éste desaparece y en su lugar aparece su nombre. Esto simboliza que el jugador se ha sentado en la mesa y está esperando a otros jugadores para iniciar la partida. La pareja de cada jugador será la que tenga enfrente (norte con sur y este con oeste)." +
                                "\n\nCuando una mesa se llena, el sistema configura una partida y al cabo de unos 15 segundos lanza automáticamente la pantalla de juego. \n\n" +
                                "La partida concluye al ganar la pareja un coto (3 partidas)\n\n" +
                                "Cada jugador tiene un máximo de 20 segundos para realizar su tirada. Si pasado ese tiempo, el jugador no ha efectuado su tirada, la máquina jugará por él ese turno\n\n" +
                                "Si un jugador abandona la partida o permanece inactivo durante más de un minuto, la máquina jugará por él. Si vuelve a la partida, podrá retomar el control de la misma pulsando una de sus cartas para que la máquina deje de tirar por él\n\n" +
                                "Si se cierra el navegador o la aplicación en mitad de una partida, se puede volver a la misma haciendo click en jugar ya que el sistema redirigirá al jugador a la partida en curso" +
                                "\n\nSe pueden reordenar las cartas con una pulsación larga")
                        .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).create().show();
            }
        });

        // Fetched early so that my_name and the filter list are known before chat lines arrive.
        getBlackList();
        // Counts this launch in the stored preferences, then lets showRateAppDialogIfNeeded decide
        // on a prompt.
        AppPreferences appPrefs = AppPreferences.getInstance(getApplicationContext());
        appPrefs.incrementLaunchCount();
        showRateAppDialogIfNeeded();

        // Both adapters wrap the activity's own lists, so later edits to rooms and chats show
        // after a notify.
        roomAdapter = new RoomsAdapter(RoomsActivity.this, R.layout.team_cell, rooms);
        roomList.setAdapter(roomAdapter);

        chatAdapter = new ChatAdapter(RoomsActivity.this, R.layout.chat_item, chats);
        chatList.setAdapter(chatAdapter);


        // Must be assigned before startRepeatingTask below, since the poll's finally block posts
        // through mHandler.
        mHandler = new Handler();

        sendButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                sendMessage();
            }
        });

        // Runs the first poll immediately on the UI thread; from then on the runnable reschedules
        // itself.
        startRepeatingTask();


    }

    /**
     * Asks the server for blocked names and the player's name; the answer is handled by
     * black_list_response.
     */
    private void getBlackList(){
        RequestParams params = new RequestParams();
        GuinyoteApiClient.getInstance().get("/get_black_list/", params, black_list_response);

    }

    /**
     * Opens the socket only when none exists yet, so repeated calls do not start a second
     * connection. Polling is stopped before it is started again; starting without stopping would
     * leave the old delayed post queued and run two poll chains side by side.
     */
    @Override
    public void initComponents() {
        super.initComponents();

        if (mWebSocketClient == null) {
            connectWebSocket();
        }


        stopRepeatingTask();
        startRepeatingTask();
        RequestParams params = new RequestParams();
        // Asks whether the player has a pending tournament game; tournamentGameResponse may leave
        // the lobby for the waiting screen.
        GuinyoteApiClient.getInstance().get("/api/is_there_tournament_game/", params, tournamentGameResponse);

    }

    /**
     * Assigned in the instance initializer below, which runs while the object is constructed,
     * before onCreate.
     */
    Runnable mStatusChecker;

    /**
     * Runs one poll now on the calling thread; the runnable's finally block then queues the next
     * one.
     */
    void startRepeatingTask() {
        mStatusChecker.run();
    }


    /**
     * Removes only runs already queued on mHandler; it stops the chain because each run schedules
     * the next.
     */
    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Created in onCreate on the UI thread, so posted polls run there and can touch views.
     */
    private Handler mHandler;
    {
        // Each run revives a closed socket, requests the rooms, and always reschedules itself with
        // the current mInterval.
        mStatusChecker = new Runnable() {
            @Override
            public void run() {
                // The try/finally keeps the chain alive even when a reconnect or request throws.
                try {
                    // A lost lobby socket is opened again, so the chat and the seats follow it again.
                    if (mWebSocketClient != null && mWebSocketClient.isClosed()) {
                        connectWebSocket();
                    }
                    // Sends the request; the rooms list is updated later, when loadRooms receives
                    // the reply.
                    reloadRooms();
                } finally {
                    // 100% guarantee that this always happens, even if
                    // your update method throws an exception
                    mHandler.postDelayed(mStatusChecker, mInterval);
                }
            }
        };
    }

    /**
     * Reply to the rooms poll. Either it sends the player into a running game, or it refreshes the
     * player fields and the rooms list. The adapter is notified after the try block, so the list
     * redraws even on an error reply.
     */
    JsonHttpResponseHandler loadRooms = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    // The server says the player is already in a game: polling stops so no further
                    // requests follow, and the game screen opens.
                    if (response.getBoolean("playing")) {
                        stopRepeatingTask();
                        Intent i = new Intent(RoomsActivity.this, PlayActivity.class);
                        RoomsActivity.this.startActivity(i);


                    } else {
                        // Each entry of data is one room object with at least name, id, p and
                        // users, as read by RoomsAdapter.
                        JSONArray ser_rooms = (JSONArray) response.get("data");
                        partner = response.getString("partner");
                        user_id = response.getString("user_id");
                        played = response.getInt("played");
                        won = response.getInt("won");
                        // Existing rows are overwritten index by index, and extra server rows are
                        // appended. For example, with 3 rows held and 5 received, indices 0 to 2
                        // are replaced and 3 and 4 are added. If fewer arrive than are held, the
                        // surplus rows stay in the list.
                        if (rooms.size() != 0) {
                            for (int i = 0; i < ser_rooms.length(); i++) {
                                if (i < rooms.size()) {
                                    rooms.set(i, (JSONObject) ser_rooms.get(i));
                                } else {
                                    rooms.add(i, (JSONObject) ser_rooms.get(i));
                                }
                            }
                            roomsLoaded = true;
                        }
                        else {
                            // First load: the list is empty, so every server row is appended in
                            // order.
                            for (int i = 0; i < ser_rooms.length(); i++) {
                                rooms.add(i, (JSONObject) ser_rooms.get(i));
                            }
                        }

                    }

                } else {
                    Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();

            }
            (( RoomsAdapter ) roomList.getAdapter()).notifyDataSetChanged();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Reply to the tournament check. Only status OK acts; any other status leaves the player in
     * the lobby without a message.
     */
    JsonHttpResponseHandler tournamentGameResponse = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    // Polling stops before leaving so the lobby sends no more room requests in the
                    // background.
                    stopRepeatingTask();
                    JSONObject data = (JSONObject) response.get("data");
                    JSONObject tournamentObj = (JSONObject) data.get("tournament");
                    String rounds = data.getString("rounds");
                    String game_id = data.getString("game_id");
                    String tournament_participants = "Parejas participantes: " + tournamentObj.getString("participants");
                    String tournament_registered = "Inscritas: " + tournamentObj.getString("registered");
                    String tournament_start = "Fecha de Inicio: " + tournamentObj.getString("start_date");
                    String tournament_inscription = "Límite inscripción: " + tournamentObj.getString("inscription_date");
                    String tournament_name = "Torneo: " + tournamentObj.getString("name");
                    // The start hour comes from the server, while the closing time in the label is
                    // fixed text.
                    String tournament_hours = "Horarios: " + tournamentObj.getString("hour") + " - 23:30";
                    // Number of games in a round derived from matches as matches * 2 - 1; for
                    // example "2" gives 3 and "3" gives 5. A non-numeric value throws and is
                    // caught below.
                    String tournament_matches = "Cada eliminatoria es a ganar 1 coto al mejor de " + String.valueOf(Integer.parseInt(tournamentObj.getString("matches")) * 2 - 1) + " partidas";
                    // The waiting screen receives ready-made label strings rather than raw fields.
                    Intent i = new Intent(RoomsActivity.this, WaitingTournamentGameActivity.class);
                    i.putExtra("tournament_start", tournament_start);
                    i.putExtra("rounds", rounds);
                    i.putExtra("game_id", game_id);
                    i.putExtra("tournament_registered", tournament_registered);
                    i.putExtra("tournament_participants",tournament_participants);
                    i.putExtra("tournament_name", tournament_name);
                    i.putExtra("tournament_inscription", tournament_inscription);
                    i.putExtra("tournament_hours", tournament_hours);
                    i.putExtra("tournament_matches", tournament_matches);
                    RoomsActivity.this.startActivity(i);
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };


    /**
     * The request is asynchronous, so the notify that follows only redraws the current list; the
     * fresh rows arrive in loadRooms.
     */
    public void reloadRooms() {
        RequestParams params = new RequestParams();
        GuinyoteApiClient.getInstance().get("/api/get_user_rooms_new/", params, loadRooms);
        ((RoomsAdapter) this.roomList.getAdapter()).notifyDataSetChanged();
    }


    /**
     * Draws one room cell per entry of the shared rooms list: the name, a lock state, four seat
     * names, and join buttons for empty seats.
     */
    private class RoomsAdapter extends ArrayAdapter<JSONObject> {

        /**
         * The same ArrayList as the activity's rooms field, so getCount follows every add made
         * there.
         */
        private ArrayList<JSONObject> items;

        public RoomsAdapter(Context context, int textViewResourceId, ArrayList<JSONObject> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }


        /**
         * Cells are recycled, so on each bind every text, visibility and click listener is set
         * again; otherwise a reused cell would keep the previous room's names and join targets.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if(items.size() == 0 || position != 455555) {
                if (position <= items.size()) {

                    // A recycled view that contains listAdRooms is an ad cell, so a fresh
                    // room_cell is inflated instead of reusing it.
                    if (v == null || v.findViewById(R.id.listAdRooms) != null) {
                        LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        v = vi.inflate(R.layout.room_cell, parent, false);
                    }
                    TextView user_1 = (TextView) v.findViewById(R.id.user_1);
                    TextView user_2 = (TextView) v.findViewById(R.id.user_2);
                    TextView user_3 = (TextView) v.findViewById(R.id.user_3);
                    TextView user_4 = (TextView) v.findViewById(R.id.user_4);
                    TextView room_name = (TextView) v.findViewById(R.id.room_name);

                    // All four seat labels are cleared and shown first; seats found empty below
                    // are then switched to buttons.
                    user_1.setText("");
                    user_2.setText("");
                    user_3.setText("");
                    user_4.setText("");
                    user_1.setVisibility(View.VISIBLE);
                    user_2.setVisibility(View.VISIBLE);
                    user_3.setVisibility(View.VISIBLE);
                    user_4.setVisibility(View.VISIBLE);
                    // Join buttons start hidden and are shown further down only for seats that
                    // nobody holds.
                    Button button1 = (Button) v.findViewById(R.id.button1);
                    button1.setVisibility(View.GONE);
                    Button button1_couple = (Button) v.findViewById(R.id.button1_couple);
                    button1_couple.setVisibility(View.GONE);
                    Button privateButton = (Button) v.findViewById(R.id.privateButton);
                    // seated[n] is true when seat n + 1 is taken
                    boolean[] seated = {false, false, false, false};

                    final JSONObject room;
                    final int finalPos;
                    if (position > (445555555)) {
                        finalPos = position - 1;
                    } else {
                        finalPos = position;
                    }
                    // finalPos indexes rooms; plus one, it is also the room_id sent when joining,
                    // so row 0 joins room_id 1.
                    room = items.get(finalPos);
                    try {
                        room_name.setText(room.getString("name"));
                        JSONArray users = (JSONArray) room.get("users");
                        // Only a p of "1" makes the join buttons ask for a password.
                        final boolean is_private = room.getString("p").equals("1");

                        // A public, empty room offers the unlock button for going private, while
                        // an occupied public room shows no icon. Any p other than "0" gets the
                        // lock icon and a disabled button.
                        if(room.getString("p").equals("0")){
                            if(users.length() == 0){
                                privateButton.setEnabled(true);
                                privateButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                   public  void onClick(View v) {
                                        try {
                                            // Stored in fields because onRewarded and
                                            // reward_response run later, from ad callbacks, with
                                            // no access to this row.
                                            private_room_id = room.getString("id");
                                            private_room_name = room.getString("name");
                                            RoomsActivity.this.makeRoomPrivate("Hacer sala privada", "¿Desea hacer la sala privada durante 15 minutos?" + " Para ello, deberá ver un video y a continuación se le proporcionará una clave que compartirá con los usuarios que quiera que entren en la sala" ).show();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }

                                });
                                privateButton.setBackground(ContextCompat.getDrawable(RoomsActivity.this.getApplicationContext(), R.drawable.unlock));
                            } else {
                                // Resource 0 clears the background, so an occupied public room
                                // shows no lock icon at all.
                                privateButton.setBackgroundResource(0);
                            }
                            // White marks a public room; the gold set in the else branch marks a
                            // private one.
                            room_name.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        } else {
                            privateButton.setBackground(ContextCompat.getDrawable(RoomsActivity.this.getApplicationContext(), R.drawable.lock));
                            privateButton.setEnabled(false);
                            room_name.setBackgroundColor(Color.parseColor("#FFD700"));

                        }


                        // Positions 1 to 3 fill those seats and any other value fills seat 4; for
                        // example, a user with position 4 shows in user_4 and marks seated[3].
                        for(int i = 0; i < users.length(); i++){
                            JSONObject user = (JSONObject) users.get(i);
                            int pos = user.getInt("position");
                            if(pos == 1) {
                                seated[0] = true;
                                user_1.setText(user.getString("user_name"));
                            } else if (pos == 2) {
                                seated[1] = true;
                                user_2.setText(user.getString("user_name"));
                            } else if(pos == 3) {
                                seated[2] = true;
                                user_3.setText(user.getString("user_name"));
                            } else {
                                seated[3] = true;
                                user_4.setText(user.getString("user_name"));
                            }
                        }

                        // Each seat button sends the row's room_id and its own seat number; for
                        // example, row 2 with seat 1 sends room_id 3 and position 1. In a private
                        // room the request is held in parameters and enterPassword sends it after
                        // adding the typed password.
                        button1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos + 1);
                                parameters.put("position", 1);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }

                            }

                        });

                        Button button2 = (Button) v.findViewById(R.id.button2);
                        button2.setVisibility(View.GONE);
                        button2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos + 1);
                                parameters.put("position", 2);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }
                            }

                        });

                        Button button3 = (Button) v.findViewById(R.id.button3);
                        button3.setVisibility(View.GONE);
                        button3.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos+1);
                                parameters.put("position", 3);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }

                            }

                        });

                        Button button4 = (Button) v.findViewById(R.id.button4);
                        button4.setVisibility(View.GONE);
                        button4.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos+1);
                                parameters.put("position", 4);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }

                            }

                        });
                        //Boton Couple
                        button1_couple.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                // Same request as the plain seat button, with p set to 1 as well.
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos + 1);
                                parameters.put("position", 1);
                                parameters.put("p", 1);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }

                            }

                        });

                        final Button button2_couple = (Button) v.findViewById(R.id.button2_couple);
                        button2_couple.setVisibility(View.GONE);
                        button2_couple.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos + 1);
                                parameters.put("position", 2);
                                parameters.put("p", 1);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }
                            }

                        });

                        Button button3_couple = (Button) v.findViewById(R.id.button3_couple);
                        button3_couple.setVisibility(View.GONE);
                        button3_couple.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos+1);
                                parameters.put("position", 3);
                                parameters.put("p", 1);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }

                            }

                        });

                        Button button4_couple = (Button) v.findViewById(R.id.button4_couple);
                        button4_couple.setVisibility(View.GONE);
                        button4_couple.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public  void onClick(View v) {
                                parameters = new RequestParams();
                                parameters.put("room_id", finalPos+1);
                                parameters.put("position", 4);
                                parameters.put("p", 1);
                                if(!is_private) {
                                    GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
                                } else {
                                    enterPassword("Contraseña", "Introduzca la contraseña para esta sala");
                                }
                            }

                        });

                        // An empty seat shows both join buttons in place of the name label.
                        if(seated[0] == false) {
                            button1.setVisibility(View.VISIBLE);
                            button1_couple.setVisibility(View.VISIBLE);
                            user_1.setVisibility(View.GONE);
                        }
                        if(seated[1] == false) {
                            button2.setVisibility(View.VISIBLE);
                            user_2.setVisibility(View.GONE);
                            button2_couple.setVisibility(View.VISIBLE);
                        }
                        if(seated[2] == false) {
                            button3.setVisibility(View.VISIBLE);
                            button3_couple.setVisibility(View.VISIBLE);
                            user_3.setVisibility(View.GONE);
                        }
                        if(seated[3] == false) {
                            button4.setVisibility(View.VISIBLE);
                            button4_couple.setVisibility(View.VISIBLE);
                            user_4.setVisibility(View.GONE);
                        }

                        // Without a partner the couple buttons stay hidden even on empty seats;
                        // "null" is the text the poll stores when the reply's partner is null.
                        if(partner.equals("null")){
                            button4_couple.setVisibility(View.GONE);
                            button3_couple.setVisibility(View.GONE);
                            button2_couple.setVisibility(View.GONE);
                            button1_couple.setVisibility(View.GONE);
                        }
                    } catch(Exception e) {
                        // A room with missing keys shows this toast; the cell is still returned
                        // with whatever was filled before the failure.
                        e.printStackTrace();
                        Toast.makeText(RoomsActivity.this, "No se han podido mostrar los datos por pantalla.", Toast.LENGTH_LONG).show();
                    }

                }
            } else {
                // Ad layout branch; a recycled view is kept only if it already holds listAdRooms.
                if (v == null || v.findViewById(R.id.listAdRooms) == null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.ad_cell_games, null);
                }
            }
            return v;
        }
    }

    /**
     * Reply to a join request. On success the rooms are reloaded at once, so the new seat shows
     * without waiting up to mInterval for the next poll.
     */
    JsonHttpResponseHandler joinRoomHandler = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    reloadRooms();
                } else {
                    // This endpoint gives its error text under error_message, whereas the report
                    // and reward replies use message.
                    Toast.makeText(RoomsActivity.this, response.getString("error_message"), Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                Log.d("DEBUG", "ERROR");
                e.printStackTrace();
                Log.d("DEBUG", "stacktrace");
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
        }
    };



    /**
     * Reports by name rather than by id; the name is the one parsed from a chat line in
     * ChatAdapter.
     */
    private void reportUser(String name){
        RequestParams params = new RequestParams();
        params.put("name", name);
        GuinyoteApiClient.getInstance().get("/report_user_by_name", params, reportHandler);

    }

    /**
     * Reads the stored rating state and launch count, then always hands over to the share prompt,
     * which appears only by chance.
     */
    private void showRateAppDialogIfNeeded() {
        AppPreferences appPrefs = AppPreferences.getInstance(getApplicationContext());
        appPrefs.getAppRate();
        appPrefs.getLaunchCount();

        showShareAppDialogIfNeeded();
    }

    /**
     * The message argument is the name being reported: it goes into the dialog title, and pressing
     * Reportar passes it to reportUser.
     */
    private AlertDialog createReportDialog(String title, final String message){

        AlertDialog alert =  new AlertDialog.Builder(this)
                .setPositiveButton("Reportar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // User clicked OK button
                        reportUser(message);

                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .setMessage("Reportar usuario")
                .setTitle("Reportar " + message)
                .create();
        return alert;
    }

    /**
     * Builds an email intent prefilled with the Android version, app version, brand, model and
     * manufacturer. The message/rfc822 type keeps the chooser to email clients. If the package
     * info cannot be read, the catch only logs, and no chooser opens.
     */
    public static void openFeedback(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ "soporte@barajaclub.example"});
        intent.putExtra(Intent.EXTRA_CC, "");
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback de Baraja Club");
            intent.putExtra(Intent.EXTRA_TEXT, "\n\n----------------------------------\n " +
                    "Device OS: Android \n " +
                    "Device OS version: " +
                    Build.VERSION.RELEASE + "\n " +
                    "App Version: " + version + "\n " +
                    "Device Brand: " + Build.BRAND + "\n " +
                    "Device Model: " + Build.MODEL + "\n " +
                    "Device Manufacturer: " + Build.MANUFACTURER);

            intent.setType("message/rfc822");
            context.startActivity(Intent.createChooser(intent, "Elige un cliente de email :"));

        } catch (Exception e) {
            Log.d("OpenFeedback", e.getMessage());
        }
    }

    /**
     * Null until initComponents first connects. Afterwards the poll task reconnects it whenever it
     * reports closed.
     */
    private WebSocketClient mWebSocketClient;

    /**
     * Builds the lobby channel URI from the application's socket host; a malformed URI is logged
     * and leaves any existing client in place.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI(CustomApplication.ws_host + "tute_global_chat?subscribe-broadcast&publish-broadcast&echo");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }


        // The library calls these methods on its own thread, which is why onMessage moves onto the
        // UI thread before touching the lists and adapters.
        mWebSocketClient = new WebSocketClient(uri) {

            @Override
            public void onOpen(ServerHandshake handshakedata) {

            }


            @Override
            public void onMessage(final String message) {
                // Three kinds of message are told apart by marker text: seat updates, game-start
                // notices, and everything else, which is treated as chat.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Heartbeats only keep the connection alive and are dropped.
                        if (!message.equals("heartbeat")) {
                            if (message.contains("###<<>>###@@@#< & ")) {
                                // Room occupancy update
                                String m = message.split(" & ")[1].replace("'", "\"");
                                try {
                                    // The payload after " & " is an array with single quotes
                                    // turned into double ones; its i-th element replaces only the
                                    // users of rooms[i], keeping that room's name, id and p. For
                                    // example, a payload of two elements, the first holding one
                                    // user at position 1 and the second empty, seats one player in
                                    // row 0 and empties row 1.
                                    JSONArray ser_rooms = new JSONArray(m);
                                    // Updates that arrive before the first poll has filled rooms
                                    // are ignored.
                                    if (rooms.size() != 0) {
                                        // A table not loaded yet comes with the next reload.
                                        for (int i = 0; i < ser_rooms.length() && i < rooms.size(); i++) {
                                            JSONObject r = rooms.get(i);
                                            r.put("users", (JSONArray) ser_rooms.get(i));
                                            rooms.set(i, r);
                                        }
                                        roomsLoaded = true;
                                        // The first seat update slows polling to 60 seconds.
                                        // Stopping drops the queued 10-second run, and starting
                                        // runs a poll now that reschedules with the new interval.
                                        // Later updates skip this because the interval already
                                        // matches.
                                        if (mInterval != 60000) {
                                            mInterval = 60000;
                                            stopRepeatingTask();
                                            startRepeatingTask();
                                        }
                                        (( RoomsAdapter ) RoomsActivity.this.roomList.getAdapter()).notifyDataSetChanged();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else if (message.contains("<<<>>><<<>>> & ")) {
                                // A game has started; open it if this user takes part
                                String m = message.split(" & ")[1];
                                // The ids after " & " are separated by single spaces and compared
                                // as exact strings; for example, "7 12 3 9" with user_id "12"
                                // opens the game.
                                List<String> gameUsers = Arrays.asList(m.split(" "));

                                // Polling stops first so no room requests continue from the lobby
                                // while the game screen runs.
                                if(gameUsers.contains(user_id)){
                                    stopRepeatingTask();
                                    Intent i = new Intent(RoomsActivity.this, PlayActivity.class);
                                    RoomsActivity.this.startActivity(i);
                                }
                            } else {

                                // Chat lines have the form "prefix - name : text"; for example,
                                // "10:15 - player1 : hola" gives "10:15 - player1" and then
                                // "player1".
                                String user = message.split(" : ")[0].split(" - ")[1];
                                if (!blackList.contains(user)) {
                                    chats.add(message);
                                    ((ChatAdapter) chatList.getAdapter()).notifyDataSetChanged();
                                    // Scrolls to the newest line after each accepted message.
                                    chatList.setSelection(chatAdapter.getCount() - 1);
                                }


                            }
                        }
                    }
                });

            }

            // Nothing happens on close or error; reconnecting is left to the poll task, which
            // checks isClosed on each run.
            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception e) {

            }
        };
        // connect starts the handshake in the background; 600 is the lost-connection check
        // interval, in seconds, for this library.
        mWebSocketClient.connect();
        mWebSocketClient.setConnectionLostTimeout(600);
    }



    /**
     * Releases the banner, the rewarded video and the socket. Polling stops so that no queued run
     * fires requests or touches views after the screen is gone.
     */
    @Override
    public void onDestroy() {
        if (this.listAd != null) {
            this.listAd.destroy();

        }
        mRewardedVideoAd.destroy(this);
        mWebSocketClient.close();
        stopRepeatingTask();
        super.onDestroy();
    }

    @Override
    public void setupActionBar() {
        super.setupActionBar();

    }

    /**
     * Shows the generated key after a successful reward. Copiar clave puts the password field on
     * the clipboard, using the key as both label and text.
     */
    private AlertDialog showPrivateRoomInfo(String title, final String message) {
        return new AlertDialog.Builder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNeutralButton("Copiar clave", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ClipboardManager clipboard = (ClipboardManager) RoomsActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText(RoomsActivity.this.password, RoomsActivity.this.password);
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(RoomsActivity.this, "Clave copiada al portapapeles", Toast.LENGTH_LONG).show();
                    }
                })
                .setMessage(message)
                .setTitle(title)
                .create();
    }

    /**
     * Completes a private-room join: the seat click has already filled parameters with room_id and
     * position. OK adds the typed password and sends the same join request, while Cancel sends
     * nothing.
     */
    private void enterPassword(String title, final String message){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);

        // Set up the input
        final EditText input = new EditText(this);
        // Specify the type of input expected; this, for example, sets the input as a password, and will mask the text
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This local is the typed password for someone else's room; it is separate from
                // the password field, which holds the key generated for the player's own private
                // room.
                String password = input.getText().toString();
                parameters.add("password", password);
                GuinyoteApiClient.getInstance().get("/api/join/", parameters, joinRoomHandler);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    /**
     * Sí plays the rewarded video only when one is loaded; the reward itself arrives later in
     * onRewarded. No just closes the dialog.
     */
    private AlertDialog makeRoomPrivate(String title, final String message){

        AlertDialog alert =  new AlertDialog.Builder(this)
                .setPositiveButton("Sí", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // User clicked OK button
                        if (mRewardedVideoAd.isLoaded()) {
                            mRewardedVideoAd.show();
                        } else {
                            Toast.makeText(RoomsActivity.this, "No ha sido posible en estos momentos", Toast.LENGTH_LONG).show();
                        }

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .setMessage(message)
                .setTitle(title)
                .create();
        return alert;
    }

    /**
     * Math.random is below 0.1 about one time in ten, so roughly one lobby launch in ten shows the
     * share prompt.
     */
    private void showShareAppDialogIfNeeded(){
        if(Math.random() < 0.1){
            createAppRatingDialog(getString(R.string.share_app_title), getString(R.string.share_app_message)).show();
        }

    }

    /**
     * The positive button calls openAppInPlayStore, which opens a share chooser for a text link.
     */
    private AlertDialog createAppRatingDialog(String title, final String message) {
        return new AlertDialog.Builder(this)
                .setPositiveButton(getString(R.string.dialog_share), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // User clicked OK button
                        openAppInPlayStore(RoomsActivity.this);

                    }
                })
                .setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // User cancelled the dialog
                        dialog.dismiss();
                    }
                })
                .setMessage(message)
                .setTitle(title)
                .create();
    }


    /**
     * Opens a chooser to share a text subject and link, then calls update_promo after 10 seconds.
     * The Handler is created on the calling thread, the UI thread when reached from the dialog, so
     * the delayed call runs there.
     */
    public void openAppInPlayStore(Context context) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Juega al tute en Baraja Club");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "http://tute.barajaclub.example");
        startActivity(Intent.createChooser(sharingIntent, "Compartir en"));

        Log.d("DEBUG", "y ahora");
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                RoomsActivity.this.update_promo();
            }
        }, 10000);
    }

    /**
     * The isFinishing check skips the request when the screen has started closing during the
     * 10-second delay.
     */
    public void update_promo(){
        if (!isFinishing()) {
            Log.d("DEBUG", "activar promo");
            RequestParams params = new RequestParams();

            GuinyoteApiClient.getInstance().get("/api/update_promo/", params, update_promo_response);
        }
    }

    /**
     * Reply to update_promo; only a failure is shown to the player.
     */
    JsonHttpResponseHandler update_promo_response = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    Log.d("DEBUG", "");
                } else {
                    Toast.makeText(RoomsActivity.this, "No se ha podido activar la promoción.", Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "No se han podido obtener los datos del servidor.", Toast.LENGTH_LONG).show();

        }
    };



    /**
     * Draws each chat line with a report button; the button is hidden on lines sent under the
     * player's own name.
     */
    private class ChatAdapter extends ArrayAdapter<String> {

        private ArrayList<String> items;

        public ChatAdapter(Context context, int textViewResourceId, ArrayList<String> objects) {
            super(context, textViewResourceId, objects);
            this.items = objects;
        }


        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (position <= items.size()) {

                // As in RoomsAdapter, a recycled view holding listAdRooms is replaced by a fresh
                // chat_item.
                if (v == null || v.findViewById(R.id.listAdRooms) != null) {
                    LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.chat_item, parent, false);
                }
                Button reportButton = (Button) v.findViewById(R.id.reportButton);
                TextView item = (TextView) v.findViewById(R.id.txt);
                String text = items.get(position);
                item.setText(text);
                // The sender is parsed with the same " : " then " - " split as onMessage, and then
                // compared with my_name to hide the report button on the player's own lines.
                final String name = text.split(" : ")[0].split(" - ")[1];
                if (name.equals(my_name)) {
                    reportButton.setVisibility(View.GONE);
                } else {
                    reportButton.setVisibility(View.VISIBLE);
                }
                // The listener is rebuilt on each bind so a reused cell reports the sender of the
                // line it now shows.
                reportButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        createReportDialog("Reportar usuario", name).show();
                    }
                });
            }
            return v;
        }


    }

    /**
     * Created in onCreate with this activity as its listener, and released in onDestroy.
     */
    private RewardedVideoAd mRewardedVideoAd;

    /**
     * Loads the next video so a later private-room request can show one again.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        loadRewardedVideoAd();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        RequestParams params = new RequestParams();
        String name = my_name;
        int game_sum = played + won ;
        // The code below divides by played + won + the name length, so a zero total would throw;
        // it is stopped here with a message instead.
        if (game_sum + name.length() == 0) {
            Toast.makeText(RoomsActivity.this, "No ha sido posible en estos momentos", Toast.LENGTH_LONG).show();
            return;
        }
        // The code is 104729 modulo (played + won + name length). For example, 10 played, 4 won
        // and a 6-letter name give 104729 % 20 = 9.
        privacy_code = String.valueOf( 104729 % ( game_sum + name.length()));
        // nextInt(9000000) gives 0 to 8999999; adding 1000000 keeps the key between 1000000 and
        // 9999999, always seven digits.
        Integer pass_code = new SecureRandom().nextInt(9000000) + 1000000;
        password = String.valueOf(pass_code);
        params.put("code", privacy_code);
        params.put("password", String.valueOf(pass_code));
        params.put("room_id", private_room_id);

        GuinyoteApiClient.getInstance().get("/reward_user/", params, reward_response);
    }

    /**
     * Reply to the reward request. On OK it shows the room name and key, both read from the fields
     * set earlier in this flow.
     */
    JsonHttpResponseHandler reward_response = new JsonHttpResponseHandler() {
        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
            try {
                if (response.getString("status").equals("OK")) {
                    RoomsActivity.this.showPrivateRoomInfo("Sala privada creada", "La sala " + private_room_name + " será privada durante los próximos 15 minutos. La clave de acceso es: \n\n" + password + "\n" + "Recuerde esta clave y pásela a sus amigos").show();
                } else {
                    Toast.makeText(RoomsActivity.this, response.getString("message"), Toast.LENGTH_LONG).show();

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(RoomsActivity.this, "Error en el servidor", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            Toast.makeText(RoomsActivity.this, "Error en el servidor", Toast.LENGTH_LONG).show();
        }
    };


    @Override
    public void onRewardedVideoStarted() {
    }

    /**
     * Load failures take no action here; makeRoomPrivate's isLoaded check then shows the "not
     * possible right now" message.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    @Override
    public void onRewardedVideoAdLoaded() {
    }

    @Override
    public void onRewardedVideoAdOpened() {
    }

    /**
     * Requests the next rewarded video for the fixed ad unit; makeRoomPrivate checks isLoaded
     * before showing it.
     */
    private void loadRewardedVideoAd() {
        mRewardedVideoAd.loadAd("ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build());
    }

}
