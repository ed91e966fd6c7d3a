// Stand-in for the Tute game server (NOT the real server), for tests and local runs only.
// One four-player Tute match (a coto: the first team to win three games): dealing, legal plays,
// tricks, sings, the change of the 7, hand sorting, the stand-in's own moves for seats nobody
// plays, and the game-channel lines (moves, trick ends, sings, state lines with encoded hands).
package es.ixvibex.tute.stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.Supplier;

class TuteGame {
    static final String DICT = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,";
    static final String SUITS = "oceb";
    static final String[] SUIT_NAMES = {"oros", "copas", "espadas", "bastos"};
    /** Ranks from highest to lowest. */
    static final int[] ORDER = {1, 3, 12, 11, 10, 7, 6, 5, 4, 2};
    static final int SECONDS = 20;

    final String name;
    final String[] players = new String[5];      // user names by seat 1..4
    final String[] keys = new String[5];         // per-seat key for the encoded hands
    final boolean[] opened = new boolean[5];     // seat's player has opened the game screen
    @SuppressWarnings({"unchecked", "rawtypes"})
    final List<String>[] hands = new List[5];
    String triumph = "";
    int turn = 1, tricksDone, homeScore, awayScore, homeGames, awayGames, lastTrickTeam;
    boolean finished;
    final List<String> trick = new ArrayList<>();
    final List<Integer> trickSeats = new ArrayList<>();
    final Set<Character> sung = new HashSet<>();

    private final Supplier<List<String>> decks;
    private final Consumer<String> out;
    private final IntPredicate awaited;
    private final IntConsumer onFinish;

    /**
     * @param decks   gives the 40 cards of each deal, in deal order
     * @param out     sends a line on this game's channel
     * @param awaited true for a seat the stand-in must not play even before its player opens the screen
     * @param onFinish called with the winning team (1 or 2) when the match ends
     */
    TuteGame(String name, String[] seatNames, Supplier<List<String>> decks, Consumer<String> out,
             IntPredicate awaited, IntConsumer onFinish) {
        this.name = name;
        this.decks = decks;
        this.out = out;
        this.awaited = awaited;
        this.onFinish = onFinish;
        SecureRandom rnd = new SecureRandom();
        for (int s = 1; s <= 4; s++) {
            players[s] = seatNames[s];
            StringBuilder k = new StringBuilder();
            for (int i = 0; i < 24; i++) k.append(DICT.charAt(rnd.nextInt(DICT.length())));
            keys[s] = k.toString();
            hands[s] = new ArrayList<>();
        }
    }

    static List<String> fullDeck() {
        List<String> d = new ArrayList<>();
        for (char s : SUITS.toCharArray())
            for (int r : new int[]{1, 2, 3, 4, 5, 6, 7, 10, 11, 12}) d.add("" + s + r);
        return d;
    }

    static int team(int seat) { return seat % 2 == 1 ? 1 : 2; }

    static int strength(String card) {
        int r = Integer.parseInt(card.substring(1));
        for (int i = 0; i < ORDER.length; i++) if (ORDER[i] == r) return ORDER.length - i;
        return 0;
    }

    static int value(String card) {
        switch (Integer.parseInt(card.substring(1))) {
            case 1: return 11;
            case 3: return 10;
            case 12: return 4;
            case 11: return 3;
            case 10: return 2;
            default: return 0;
        }
    }

    /** The inverse of PlayActivity.decode_v: character i shifted by key[i mod key length] in DICT. */
    static String encode(String plain, String key) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < plain.length(); i++) {
            int v = DICT.indexOf(plain.charAt(i)) + DICT.indexOf(key.charAt(i % key.length()));
            b.append(DICT.charAt(v % DICT.length()));
        }
        return b.toString();
    }

    int round() { return Math.min(tricksDone + 1, 10); }

    int phase() { return tricksDone > 0 ? 1 : 0; }

    int seatOf(String user) {
        for (int s = 1; s <= 4; s++) if (players[s].equals(user)) return s;
        return 0;
    }

    /** Deals the first hand; the stand-in's seats play from runBots once the players can see them. */
    void start() {
        deal();
    }

    private void deal() {
        List<String> deck = decks.get();
        for (int s = 1; s <= 4; s++) hands[s] = new ArrayList<>(deck.subList((s - 1) * 10, s * 10));
        triumph = deck.get(39);
        tricksDone = homeScore = awayScore = lastTrickTeam = 0;
        sung.clear();
        trick.clear();
        trickSeats.clear();
        out.accept(stateLine());
    }

    String stateLine() {
        StringBuilder b = new StringBuilder();
        b.append(round()).append(' ').append(name).append(' ').append(tricksDone).append(' ').append(phase())
                .append(' ').append(homeGames).append(' ').append(awayGames).append(' ').append(homeScore)
                .append(' ').append(awayScore).append(' ').append(triumph);
        for (int s = 1; s <= 4; s++)
            b.append(' ').append(s).append(',').append(encode(String.join(",", hands[s]), keys[s]));
        return b.append(' ').append(turn).append(' ').append(SECONDS).toString();
    }

    /** A player's move; null when done, else the reason for refusing it. Then the stand-in's seats play. */
    String userPlay(int seat, String card) {
        String error = play(seat, card);
        if (error == null) runBots();
        return error;
    }

    void runBots() {
        while (!finished && !opened[turn] && !awaited.test(turn)) play(turn, firstLegal(turn));
    }

    private String firstLegal(int seat) {
        List<String> hand = hands[seat];
        if (!trick.isEmpty()) {
            char led = trick.get(0).charAt(0);
            for (String c : hand) if (c.charAt(0) == led) return c;
        }
        return hand.get(0);
    }

    private String play(int seat, String card) {
        if (finished) return "La partida ha terminado";
        if (seat != turn) return "No es tu turno";
        List<String> hand = hands[seat];
        if (card == null || !hand.contains(card)) return "No tienes esa carta";
        if (!trick.isEmpty()) {
            char led = trick.get(0).charAt(0);
            if (card.charAt(0) != led && hand.stream().anyMatch(c -> c.charAt(0) == led))
                return "Debes asistir al palo de salida";
        }
        hand.remove(card);
        trick.add(card);
        trickSeats.add(seat);
        if (trick.size() < 4) {
            turn = seat % 4 + 1;
            out.accept(move(card, seat, turn));
            return null;
        }
        int winner = trickSeats.get(trickWinner());
        out.accept(move(card, seat, winner));
        int points = 0;
        for (String c : trick) points += value(c);
        tricksDone++;
        if (tricksDone == 10) points += 10;
        int team = team(winner);
        if (team == 1) homeScore += points; else awayScore += points;
        lastTrickTeam = team;
        trick.clear();
        trickSeats.clear();
        turn = winner;
        out.accept("<><><> " + team);
        if (tricksDone < 10) {
            out.accept(stateLine());
            return null;
        }
        int gameWinner = homeScore > awayScore ? 1 : awayScore > homeScore ? 2 : team;
        if (gameWinner == 1) homeGames++; else awayGames++;
        if (homeGames < 3 && awayGames < 3) {
            deal(); // the winner of the last trick leads: turn is already theirs
            return null;
        }
        finished = true;
        onFinish.accept(gameWinner);
        out.accept(stateLine());
        out.accept(":::::: Fin de la partida: gana la pareja " + gameWinner);
        return null;
    }

    private String move(String card, int seat, int nextTurn) {
        return "###@@@ juega " + card + " " + seat + " " + nextTurn + " " + SECONDS;
    }

    /** Index in the trick of the winning card: the highest triumph, else the highest of the led suit. */
    private int trickWinner() {
        char tr = triumph.charAt(0);
        int best = 0;
        for (int i = 1; i < trick.size(); i++) {
            String a = trick.get(i), b = trick.get(best);
            boolean beats = a.charAt(0) == b.charAt(0) ? strength(a) > strength(b) : a.charAt(0) == tr;
            if (beats) best = i;
        }
        return best;
    }

    /** Sings the 40 (triumph suit) or 20 of one suit not sung yet in this deal; null when done. */
    String sing(int seat) {
        if (finished) return "La partida ha terminado";
        if (tricksDone == 0 || lastTrickTeam != team(seat)) return "Tu pareja no ha ganado la última baza";
        char tr = triumph.charAt(0);
        String order = tr + SUITS.replace(String.valueOf(tr), "");
        for (char s : order.toCharArray()) {
            if (sung.contains(s) || !hands[seat].contains(s + "12") || !hands[seat].contains(s + "11")) continue;
            sung.add(s);
            int points = s == tr ? 40 : 20;
            if (team(seat) == 1) homeScore += points; else awayScore += points;
            out.accept("-.-.-. " + players[seat] + " canta las " + points + " en "
                    + SUIT_NAMES[SUITS.indexOf(s)] + "result" + homeScore + " " + awayScore);
            return null;
        }
        return "No tienes rey y caballo de un palo sin cantar";
    }

    /** Swaps the 7 of the triumph's suit in the seat's hand with the triumph card; null when done. */
    String change(int seat) {
        if (finished) return "La partida ha terminado";
        if (tricksDone > 0) return "Solo se puede cambiar el 7 antes de la primera baza";
        String seven = triumph.charAt(0) + "7";
        int i7 = hands[seat].indexOf(seven);
        if (seven.equals(triumph) || i7 < 0) return "No tienes el 7 de triunfo";
        for (int h = 1; h <= 4; h++) {
            int it = hands[h].indexOf(triumph);
            if (it < 0) continue;
            hands[seat].set(i7, triumph);
            hands[h].set(it, seven);
            triumph = seven;
            out.accept(stateLine());
            return null;
        }
        return "La carta de triunfo ya se ha jugado";
    }

    /** Puts the hand in the given slot order (empty slots skipped); null when done. */
    String sort(int seat, String cards) {
        if (finished) return "La partida ha terminado";
        List<String> hand = hands[seat], listed = new ArrayList<>(), sorted = new ArrayList<>();
        for (String c : (cards == null ? "" : cards).split(",", -1)) {
            c = c.trim();
            if (c.isEmpty()) continue;
            if (listed.contains(c)) return "Carta repetida: " + c;
            listed.add(c);
            if (hand.contains(c)) sorted.add(c);
        }
        if (sorted.isEmpty() && !hand.isEmpty()) return "Las cartas no son las de tu mano";
        for (String c : hand) if (!sorted.contains(c)) sorted.add(c);
        hand.clear();
        hand.addAll(sorted);
        return null;
    }
}
