// Stand-in for the Tute game server (NOT the real server), for tests and local runs only.
// Answers the app's HTTP calls (users, sessions, lobby tables, ranking, reports, tournaments and
// the game calls) on the JDK's HttpServer and sends the lobby and game channel lines over
// Java-WebSocket, both on 127.0.0.1 at free ports. All state is in memory. The card game itself
// is in TuteGame.
package es.ixvibex.tute.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class GameServer {
    static final String LOBBY = "tute_global_chat";
    static final double START_POINTS = 1400;

    static class User {
        final int id;
        final String name;
        String password, device;
        User partner;
        double points = START_POINTS;
        int played, won, promo;
        boolean hasSession;
        TuteGame game;
        final List<String> notifications = new ArrayList<>(), blackList = new ArrayList<>();

        User(int id, String name, String password) {
            this.id = id;
            this.name = name;
            this.password = password;
        }
    }

    static class Couple {
        final User a, b;
        int played, won;

        Couple(User a, User b) { this.a = a; this.b = b; }
    }

    static class Room {
        final int id;
        final String name;
        final User[] seats = new User[5];
        String password;
        long privateUntil;

        Room(int id) { this.id = id; this.name = "Mesa " + id; }

        boolean isPrivate() { return password != null && System.currentTimeMillis() < privateUntil; }

        boolean isEmpty() { return seats[1] == null && seats[2] == null && seats[3] == null && seats[4] == null; }
    }

    static class Tournament {
        final String name, gameName, startDate;
        final User[] players;
        TuteGame game;

        Tournament(String name, User[] players, String gameName) {
            this.name = name;
            this.players = players;
            this.gameName = gameName;
            this.startDate = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        }
    }

    /** A refused call: status ERROR with the reason as message and error_message. */
    static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refusal(String reason) { super(reason); }
    }

    interface Call {
        JSONObject run(Map<String, String> p, User u, HttpExchange ex) throws Exception;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final List<String> reports = new ArrayList<>();
    private final List<Couple> couples = new ArrayList<>();
    private final List<Tournament> tournaments = new ArrayList<>();
    private Room[] rooms = new Room[6];
    private final Map<String, Call> routes = new HashMap<>();
    private final HashSet<String> openRoutes = new HashSet<>(), failing = new HashSet<>();
    private final Random random = new Random();
    private List<String> nextDeal;
    private int nextUserId = 1, nextGameId = 1;

    private HttpServer http;
    private ExecutorService httpThreads;
    private Ws ws;
    private ScheduledExecutorService heartbeat;

    private GameServer() {
        for (int i = 0; i < rooms.length; i++) rooms[i] = new Room(i + 1);
        open("/api/login/", this::login);
        open("/api/register/", this::register);
        open("/recover_password/", this::recoverPassword);
        open("/api/register_android_device/", this::registerDevice);
        route("/api/get_notifications/", (p, u, ex) -> obj("notifications", new JSONArray(u.notifications)));
        route("/get_black_list/", (p, u, ex) -> obj("my_name", u.name, "black_list", new JSONArray(u.blackList)));
        route("/report_user_by_name", this::reportByName);
        route("/report_user/", this::reportUser);
        route("/send_message/", this::sendMessage);
        route("/api/get_couple/", (p, u, ex) -> obj("partner", u.partner == null ? "null" : u.partner.name,
                "partner_id", u.partner == null ? "null" : u.partner.id));
        route("/api/get_user_rooms_new/", this::userRooms);
        route("/api/join/", this::join);
        route("/reward_user/", this::rewardUser);
        route("/api/update_promo/", (p, u, ex) -> { u.promo = 10; return obj(); });
        open("/api/ranking/", (p, u, ex) -> ranking(p, u, false));
        open("/api/ranking_multi/", (p, u, ex) -> ranking(p, u, true));
        route("/api/is_there_tournament_game/", this::tournamentGame);
        route("/get_data/", this::getData);
        route("/api/get_game_users/", this::gameUsers);
        route("/user_play/", (p, u, ex) -> {
            TuteGame g = activeGame(u);
            String id = p.get("game_id");
            if (id != null && !id.equals(g.name)) throw new Refusal("No juegas en esa partida");
            return result(g.userPlay(g.seatOf(u.name), p.get("card_value")));
        });
        route("/user_sing/", (p, u, ex) -> { TuteGame g = activeGame(u); return result(g.sing(g.seatOf(u.name))); });
        route("/user_change/", (p, u, ex) -> { TuteGame g = activeGame(u); return result(g.change(g.seatOf(u.name))); });
        route("/api/user_sort_cards/", (p, u, ex) -> {
            TuteGame g = activeGame(u);
            return result(g.sort(g.seatOf(u.name), p.get("cards")));
        });
    }

    // ---------------------------------------------------------------- start, stop, addresses

    /** Starts the HTTP and WebSocket servers on 127.0.0.1, each on a free port. */
    public static GameServer start() {
        GameServer s = new GameServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.http.createContext("/", s::handle);
            s.httpThreads = Executors.newCachedThreadPool();
            s.http.setExecutor(s.httpThreads);
            s.http.start();
            s.ws = s.new Ws();
            s.ws.start();
            if (!s.ws.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("WebSocket server did not start");
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        s.heartbeat = Executors.newSingleThreadScheduledExecutor();
        s.heartbeat.scheduleAtFixedRate(() -> {
            for (WebSocket c : s.ws.getConnections()) send(c, "heartbeat");
        }, 3, 3, TimeUnit.SECONDS);
        return s;
    }

    public String httpUrl() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public String wsUrl() { return "ws://127.0.0.1:" + ws.getPort() + "/ws/"; }

    public void stop() {
        heartbeat.shutdownNow();
        http.stop(0);
        httpThreads.shutdownNow();
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- setup (not reachable from the app)

    public synchronized int addUser(String name, String password) {
        if (users.containsKey(name)) throw new IllegalArgumentException("user exists: " + name);
        User u = new User(nextUserId++, name, password);
        users.put(name, u);
        return u.id;
    }

    public synchronized void setPartner(String a, String b) {
        User ua = user(a), ub = user(b);
        for (User x : new User[]{ua, ub}) if (x.partner != null) x.partner.partner = null;
        couples.removeIf(c -> c.a == ua || c.b == ua || c.a == ub || c.b == ub);
        ua.partner = ub;
        ub.partner = ua;
        couples.add(new Couple(ua, ub));
    }

    public synchronized void addNotification(String user, String text) { user(user).notifications.add(text); }

    public synchronized void setStats(String user, double points, int played, int won) {
        User u = user(user);
        u.points = points;
        u.played = played;
        u.won = won;
    }

    public synchronized void addTournament(String name, String... fourPlayers) {
        if (fourPlayers.length != 4) throw new IllegalArgumentException("a tournament game needs four players");
        User[] seats = new User[5];
        for (int s = 1; s <= 4; s++) seats[s] = user(fourPlayers[s - 1]);
        tournaments.add(new Tournament(name, seats, "game" + nextGameId++));
    }

    public synchronized void startTournament(String name) {
        for (Tournament t : tournaments) {
            if (!t.name.equals(name) || t.game != null) continue;
            for (int s = 1; s <= 4; s++)
                if (playing(t.players[s])) throw new IllegalStateException(t.players[s].name + " is playing");
            t.game = startGame(t.players, t.gameName);
            return;
        }
        throw new IllegalArgumentException("no tournament to start: " + name);
    }

    /** The 40 card codes of the next deal, in deal order; used once. */
    public synchronized void setNextDeal(List<String> deck) {
        if (deck.size() != 40 || !new HashSet<>(deck).equals(new HashSet<>(TuteGame.fullDeck())))
            throw new IllegalArgumentException("a deal needs the 40 cards once each");
        nextDeal = new ArrayList<>(deck);
    }

    /** Seats a user at a table as the lobby's join does: another player's client. */
    public synchronized void seat(String user, int table, int position) {
        join(new HashMap<>(Map.of("room_id", String.valueOf(table), "position", String.valueOf(position))), user(user), null);
    }

    /** Opens one more table at the end of the lobby. */
    public synchronized void addTable() {
        rooms = Arrays.copyOf(rooms, rooms.length + 1);
        rooms[rooms.length - 1] = new Room(rooms.length);
    }

    /** From now on the path answers as a broken server: status 500 with an error body. */
    public synchronized void fail(String path) { failing.add(path); }

    /** Drops every WebSocket connection, as a lost network does. */
    public void dropSockets() {
        for (WebSocket c : ws.getConnections()) c.closeConnection(1006, "lost");
    }

    /** A chat line sent by another player's client. */
    public synchronized void say(String user, String text) {
        sendMessage(new HashMap<>(Map.of("message", text)), user(user), null);
    }

    // ---------------------------------------------------------------- inspection

    public synchronized String password(String user) { return user(user).password; }

    public synchronized String deviceToken(String androidId) { return devices.get(androidId); }

    public synchronized List<String> blackList(String user) { return new ArrayList<>(user(user).blackList); }

    public synchronized List<String> reports() { return new ArrayList<>(reports); }

    public synchronized double points(String user) { return user(user).points; }

    public synchronized int played(String user) { return user(user).played; }

    public synchronized int won(String user) { return user(user).won; }

    public synchronized int promoRemaining(String user) { return user(user).promo; }

    /** The user's current hand in the player's order (empty when not in a game). */
    public synchronized List<String> hand(String user) {
        TuteGame g = user(user).game;
        return g == null ? new ArrayList<>() : new ArrayList<>(g.hands[g.seatOf(user)]);
    }

    /** The triumph card of the user's game, or null. */
    public synchronized String triumph(String user) {
        TuteGame g = user(user).game;
        return g == null ? null : g.triumph;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void open(String path, Call call) {
        routes.put(path, call);
        openRoutes.add(path);
    }

    private void route(String path, Call call) { routes.put(path, call); }

    private void handle(HttpExchange ex) throws IOException {
        JSONObject res;
        int status = 200;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()))
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
            String path = ex.getRequestURI().getPath();
            synchronized (this) {
                User u = sessions.get(sessionId(ex));
                Call call = routes.get(path);
                try {
                    if (call == null) throw new Refusal("Ruta desconocida: " + path);
                    if (u == null && !openRoutes.contains(path)) throw new Refusal("Debes iniciar sesión");
                    if (failing.contains(path)) {
                        status = 500;
                        throw new Refusal("Error interno");
                    }
                    res = call.run(p, u, ex);
                    if (!res.has("status")) res.put("status", "OK");
                } catch (Refusal r) {
                    res = error(r.getMessage());
                }
            }
        } catch (Exception e) {
            res = error("Error interno: " + e);
        }
        byte[] body = res.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String sessionId(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers != null)
            for (String h : headers)
                for (String c : h.split(";")) {
                    c = c.trim();
                    if (c.startsWith("sessionid=")) return c.substring("sessionid=".length());
                }
        return "";
    }

    private void newSession(User u, HttpExchange ex) {
        String id = UUID.randomUUID().toString();
        sessions.put(id, u);
        u.hasSession = true;
        ex.getResponseHeaders().add("Set-Cookie", "sessionid=" + id + "; Path=/");
    }

    /** A JSON object from key, value pairs. */
    static JSONObject obj(Object... kv) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject error(String reason) {
        return obj("status", "ERROR", "message", reason, "error_message", reason);
    }

    /** OK when reason is null, else a refusal with that reason. */
    static JSONObject result(String reason) {
        if (reason != null) throw new Refusal(reason);
        return obj();
    }

    private User user(String name) {
        User u = users.get(name);
        if (u == null) throw new IllegalArgumentException("no such user: " + name);
        return u;
    }

    private static String param(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(param(p, key).trim());
        } catch (NumberFormatException e) {
            throw new Refusal("Parámetro no válido: " + key);
        }
    }

    // ---------------------------------------------------------------- users

    private JSONObject login(Map<String, String> p, User none, HttpExchange ex) {
        User u = users.get(param(p, "username"));
        if (u == null || !u.password.equals(param(p, "password"))) throw new Refusal("Usuario o contraseña incorrectos");
        newSession(u, ex);
        return obj();
    }

    private JSONObject register(Map<String, String> p, User none, HttpExchange ex) {
        String name = param(p, "username").trim();
        if (name.isEmpty()) throw new Refusal("El nombre de usuario no puede estar vacío");
        if (users.containsKey(name)) throw new Refusal("El nombre de usuario ya existe");
        addUser(name, param(p, "password"));
        User u = users.get(name);
        u.device = param(p, "registration_id");
        newSession(u, ex);
        return obj();
    }

    private JSONObject recoverPassword(Map<String, String> p, User none, HttpExchange ex) {
        User u = users.get(param(p, "username"));
        if (u == null) throw new Refusal("El usuario no existe");
        String key = param(p, "key");
        if (key.isEmpty() || !key.equals(u.device))
            throw new Refusal("Solo se puede recuperar la contraseña desde el dispositivo de la cuenta");
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pw = new StringBuilder();
        SecureRandom rnd = new SecureRandom();
        for (int i = 0; i < 8; i++) pw.append(chars.charAt(rnd.nextInt(chars.length())));
        u.password = pw.toString();
        return obj("message", u.password);
    }

    private JSONObject registerDevice(Map<String, String> p, User u, HttpExchange ex) {
        String id = param(p, "registration_id");
        if (id.isEmpty()) throw new Refusal("Falta el identificador del dispositivo");
        devices.put(id, param(p, "timestamp"));
        if (u != null) u.device = id;
        return obj();
    }

    private JSONObject reportByName(Map<String, String> p, User u, HttpExchange ex) {
        User r = users.get(param(p, "name"));
        if (r == null) throw new Refusal("El usuario no existe");
        if (r == u) throw new Refusal("No puedes reportarte a ti mismo");
        if (!u.blackList.contains(r.name)) u.blackList.add(r.name);
        return obj("message", "Has reportado a " + r.name + ": ya no verás sus mensajes");
    }

    private JSONObject reportUser(Map<String, String> p, User u, HttpExchange ex) {
        User r = null;
        for (User x : users.values()) if (String.valueOf(x.id).equals(param(p, "reported_id").trim())) r = x;
        String reason = param(p, "reason");
        if (r == null) throw new Refusal("El usuario no existe");
        if (r == u) throw new Refusal("No puedes reportarte a ti mismo");
        if (!reason.equals("chat") && !reason.equals("play")) throw new Refusal("Motivo no válido");
        reports.add(u.name + ">" + r.name + ":" + reason);
        return obj("message", "Has reportado a " + r.name);
    }

    private JSONObject sendMessage(Map<String, String> p, User u, HttpExchange ex) {
        String text = param(p, "message");
        if (text.trim().isEmpty()) throw new Refusal("El mensaje está vacío");
        String time = LocalTime.now().format(DateTimeFormatter.ofPattern("HH:mm"));
        broadcast(LOBBY, time + " - " + u.name + " : " + text);
        return obj();
    }

    // ---------------------------------------------------------------- lobby

    private boolean playing(User u) { return u.game != null && !u.game.finished; }

    private JSONArray seatsJson(Room r) {
        JSONArray a = new JSONArray();
        for (int s = 1; s <= 4; s++) if (r.seats[s] != null) a.put(obj("position", s, "user_name", r.seats[s].name));
        return a;
    }

    private void broadcastSeats() {
        JSONArray all = new JSONArray();
        for (Room r : rooms) all.put(seatsJson(r));
        broadcast(LOBBY, "###<<>>###@@@#< & " + all);
    }

    /** Takes the user off any seat; true when one was left. */
    private boolean unseat(User u) {
        boolean left = false;
        for (Room r : rooms)
            for (int s = 1; s <= 4; s++)
                if (r.seats[s] == u) {
                    r.seats[s] = null;
                    left = true;
                }
        return left;
    }

    private JSONObject userRooms(Map<String, String> p, User u, HttpExchange ex) {
        if (playing(u)) return obj("playing", true);
        JSONArray data = new JSONArray();
        for (Room r : rooms) data.put(obj("id", r.id, "name", r.name, "p", r.isPrivate() ? "1" : "0", "users", seatsJson(r)));
        return obj("playing", false, "data", data, "partner", u.partner == null ? "null" : u.partner.name,
                "user_id", String.valueOf(u.id), "played", u.played, "won", u.won);
    }

    private JSONObject join(Map<String, String> p, User u, HttpExchange ex) {
        if (playing(u)) throw new Refusal("Ya estás jugando una partida");
        int roomId = intParam(p, "room_id"), pos = intParam(p, "position");
        if (roomId < 1 || roomId > rooms.length) throw new Refusal("La mesa no existe");
        if (pos < 1 || pos > 4) throw new Refusal("El puesto no existe");
        Room r = rooms[roomId - 1];
        if (r.isPrivate() && !r.password.equals(param(p, "password"))) throw new Refusal("La contraseña de la mesa no es correcta");
        boolean withPartner = "1".equals(param(p, "p"));
        User partner = withPartner ? u.partner : null;
        int partnerPos = (pos + 1) % 4 + 1;
        if (r.seats[pos] != null && r.seats[pos] != u && r.seats[pos] != partner) throw new Refusal("El puesto está ocupado");
        if (withPartner) {
            if (partner == null) throw new Refusal("No tienes pareja");
            if (playing(partner)) throw new Refusal("Tu pareja está jugando una partida");
            User there = r.seats[partnerPos];
            if (there != null && there != u && there != partner) throw new Refusal("El puesto de tu pareja está ocupado");
            unseat(partner);
        }
        unseat(u);
        r.seats[pos] = u;
        if (partner != null) r.seats[partnerPos] = partner;
        broadcastSeats();
        if (r.seats[1] != null && r.seats[2] != null && r.seats[3] != null && r.seats[4] != null) {
            User[] players = r.seats.clone();
            for (int s = 1; s <= 4; s++) r.seats[s] = null;
            broadcastSeats();
            startGame(players, "game" + nextGameId++);
        }
        return obj();
    }

    private JSONObject rewardUser(Map<String, String> p, User u, HttpExchange ex) {
        int expected = 104729 % (u.played + u.won + u.name.length());
        if (!param(p, "code").trim().equals(String.valueOf(expected))) throw new Refusal("Código no válido");
        Room r = null;
        for (Room x : rooms) if (String.valueOf(x.id).equals(param(p, "room_id").trim())) r = x;
        if (r == null) throw new Refusal("La mesa no existe");
        if (r.isPrivate()) throw new Refusal("La mesa ya es privada");
        if (!r.isEmpty()) throw new Refusal("La mesa no está vacía");
        if (param(p, "password").isEmpty()) throw new Refusal("Falta la contraseña");
        r.password = param(p, "password");
        r.privateUntil = System.currentTimeMillis() + 15 * 60 * 1000;
        return obj("message", "La mesa " + r.name + " es privada durante 15 minutos");
    }

    // ---------------------------------------------------------------- ranking

    private JSONObject ranking(Map<String, String> p, User u, boolean multi) {
        List<Object[]> rows = new ArrayList<>(); // name, points, played, won
        if (multi) {
            for (Couple c : couples) rows.add(new Object[]{c.a.name + " - " + c.b.name, (c.a.points + c.b.points) / 2, c.played, c.won});
        } else {
            for (User x : users.values()) rows.add(new Object[]{x.name, x.points, x.played, x.won});
        }
        rows.sort(Comparator.comparingDouble((Object[] r) -> -(Double) r[1]));
        int pages = Math.max(1, (rows.size() + 49) / 50);
        int page = p.containsKey("page") ? intParam(p, "page") : 1;
        page = Math.max(1, Math.min(page, pages));
        JSONArray data = new JSONArray();
        for (Object[] r : rows.subList(Math.min((page - 1) * 50, rows.size()), Math.min(page * 50, rows.size()))) {
            int played = (Integer) r[2], won = (Integer) r[3];
            data.put(obj("name", r[0], "points", r[1], "played", played, "won", won,
                    "per", played == 0 ? 0.0 : won * 100.0 / played));
        }
        return obj("number", page, "num_pages", pages, "promo_remaining", u == null ? "0" : String.valueOf(u.promo),
                "user", u == null ? "" : u.name, "user_data", data);
    }

    // ---------------------------------------------------------------- tournaments and games

    private JSONObject tournamentGame(Map<String, String> p, User u, HttpExchange ex) {
        for (Tournament t : tournaments) {
            if (t.game != null && t.game.finished) continue;
            for (int s = 1; s <= 4; s++) {
                if (t.players[s] != u) continue;
                JSONObject info = obj("participants", "2", "registered", "2", "start_date", t.startDate,
                        "inscription_date", t.startDate, "name", t.name, "hour", "18:00", "matches", "1");
                return obj("data", obj("tournament", info, "rounds", "1", "game_id", t.gameName));
            }
        }
        return obj("status", "NO", "message", "No tienes partidas de torneo", "error_message", "No tienes partidas de torneo");
    }

    /** Starts a match for four players (index = seat 1..4): they are playing from now on. */
    private TuteGame startGame(User[] players, String name) {
        String[] names = new String[5];
        StringBuilder ids = new StringBuilder();
        boolean seatsChanged = false;
        for (int s = 1; s <= 4; s++) {
            names[s] = players[s].name;
            ids.append(s == 1 ? "" : " ").append(players[s].id);
            seatsChanged |= unseat(players[s]);
        }
        if (seatsChanged) broadcastSeats();
        TuteGame g = new TuteGame(name, names, this::nextDeck, line -> broadcast(name, line),
                seat -> players[seat].hasSession, team -> finishMatch(players, team));
        for (int s = 1; s <= 4; s++) players[s].game = g;
        broadcast(LOBBY, "<<<>>><<<>>> & " + ids);
        g.start();
        channelOpened(name);
        return g;
    }

    /** The stand-in's seats of the channel's game play once each player with a session has it open. */
    private synchronized void channelOpened(String channel) {
        for (User u : users.values()) {
            TuteGame g = u.game;
            if (g == null || !g.name.equals(channel)) continue;
            int open = 0, needed = 0;
            for (WebSocket c : ws.getConnections()) if (channel.equals(c.getAttachment()) && c.isOpen()) open++;
            for (int s = 1; s <= 4; s++) if (users.get(g.players[s]).hasSession) needed++;
            if (open >= needed) g.runBots();
            return;
        }
    }

    private List<String> nextDeck() {
        List<String> deck = nextDeal;
        nextDeal = null;
        if (deck == null) {
            deck = TuteGame.fullDeck();
            Collections.shuffle(deck, random);
        }
        return deck;
    }

    /** ELO for each player against the mean of the two opponents, then played/won and couples. */
    private void finishMatch(User[] players, int winningTeam) {
        double[] before = new double[5];
        for (int s = 1; s <= 4; s++) before[s] = players[s].points;
        for (int s = 1; s <= 4; s++) {
            double rb = (before[s % 4 + 1] + before[(s + 2) % 4 + 1]) / 2;
            double qa = Math.pow(10, before[s] / 400), qb = Math.pow(10, rb / 400);
            int result = TuteGame.team(s) == winningTeam ? 1 : 0;
            players[s].points = before[s] + 6 * (result - qa / (qa + qb));
            players[s].played++;
            players[s].won += result;
        }
        for (int s = 1; s <= 2; s++) {
            User a = players[s], b = players[s + 2];
            for (Couple c : couples)
                if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) {
                    c.played++;
                    if (TuteGame.team(s) == winningTeam) c.won++;
                }
        }
    }

    private TuteGame activeGame(User u) {
        if (!playing(u)) throw new Refusal("No estás jugando ninguna partida");
        return u.game;
    }

    private JSONObject getData(Map<String, String> p, User u, HttpExchange ex) {
        TuteGame g = u.game;
        if (g == null) throw new Refusal("No estás en ninguna partida");
        int seat = g.seatOf(u.name);
        g.opened[seat] = true;
        JSONObject places = obj(String.valueOf(seat), "down", String.valueOf((seat + 1) % 4 + 1), "up",
                String.valueOf(seat % 4 + 1), "left", String.valueOf((seat + 2) % 4 + 1), "right");
        return obj("turn", g.turn, "my_election", "", "home_score", g.homeScore, "away_score", g.awayScore,
                "home_games", g.homeGames, "away_games", g.awayGames, "finished", g.finished, "phase", g.phase(),
                "game", g.name, "triumph", g.triumph, "my_position", seat, "current_round", g.round(),
                "position_places", places, "key", g.keys[seat], "my_cards", new JSONArray(g.hands[seat]));
    }

    private JSONObject gameUsers(Map<String, String> p, User u, HttpExchange ex) {
        TuteGame g = u.game;
        if (g == null) throw new Refusal("No estás en ninguna partida");
        JSONArray list = new JSONArray();
        for (int s = 1; s <= 4; s++) {
            User x = users.get(g.players[s]);
            list.put(x.name + "," + x.id + "," + s + "," + x.promo + "," + x.played);
        }
        return obj("user_data", list);
    }

    // ---------------------------------------------------------------- WebSocket

    /** Sends a line to every open connection of the channel (the last path segment of its URL). */
    private void broadcast(String channel, String line) {
        for (WebSocket c : ws.getConnections()) if (channel.equals(c.getAttachment())) send(c, line);
    }

    private static void send(WebSocket c, String line) {
        try {
            if (c.isOpen()) c.send(line);
        } catch (RuntimeException ignored) {
            // closed meanwhile
        }
    }

    private class Ws extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Ws() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String path = handshake.getResourceDescriptor();
            int q = path.indexOf('?');
            if (q >= 0) path = path.substring(0, q);
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            conn.setAttachment(path.substring(path.lastIndexOf('/') + 1));
            channelOpened(conn.getAttachment());
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        @Override
        public void onMessage(WebSocket conn, String message) { }

        @Override
        public void onError(WebSocket conn, Exception ex) { }

        @Override
        public void onStart() { started.countDown(); }
    }
}
