/*
 * Plays games on PlayActivity against the GameServer. lobby() seats luis, bea and pepe at table 1
 * around ana and fixes the next deal. sit() takes ana's seat from the lobby's first table and
 * waits until her hand is drawn and a heartbeat has arrived. Each test then clicks, drags or
 * pauses the screen and waits for what the server's answers draw. Players who never log in are
 * played by the server, while get() acts for one with his own session. Cards are read both from a
 * view's tag and from its drawable, by suit letter and number as in the deal strings.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import es.ixvibex.tute.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerGlobal;

public class PlayActivityTest extends Screens {
    /**
     * The hand slots in order. With ana in seat 1, slot i shows card i of the deal.
     */
    static final int[] HAND = {R.id.my_card_1, R.id.my_card_2, R.id.my_card_3, R.id.my_card_4, R.id.my_card_5,
            R.id.my_card_6, R.id.my_card_7, R.id.my_card_8, R.id.my_card_9, R.id.my_card_10};
    static final String ILLEGAL = "Jugada ilegal. No puedes hacer renuncio ni tirar si no es tu turno";
    /** Seats 1 (ana, the app's user) to 4, ten cards each; the last card is the triumph (oros). */
    static final String DEAL = "o1 o3 o12 o11 o10 o7 o6 c1 e1 b1 c3 c12 c11 c10 c7 c6 c5 c4 c2 e2 "
            + "e3 e12 e11 e10 e7 e6 e5 e4 b3 b12 o2 o4 b11 b10 b7 b6 b5 b4 b2 o5";
    /** Seat 1 leads every trick with triumphs; seat 2 (ana) only has espadas. */
    static final String LOSING = "o1 o3 o12 o11 o10 o7 o6 o5 o4 c1 e1 e3 e12 e11 e10 e7 e6 e5 e4 e2 "
            + "c3 c12 c11 c10 c7 c6 c5 c4 c2 b1 b3 b12 b11 b10 b7 b6 b5 b4 b2 o2";
    /** Ana has seat 3: luis leads c3 and bea follows c12 before her; pepe has no copas. */
    static final String THIRD = "c3 b2 c11 c10 e12 e11 e10 b12 b11 b10 c12 c7 c6 c5 c4 c2 e3 e2 b7 b6 "
            + "o1 o3 o12 o11 o10 o7 o6 c1 e1 b1 o2 o4 e7 e6 e5 e4 b5 b4 b3 o5";

    /** luis, bea and pepe (who never log in) sit at table 1 around ana's seat; ana is in the lobby. */
    RoomsActivity lobby(String deal, int anaSeat) {
        String[] others = {"luis", "bea", "pepe"};
        // o moves on only when a seat is given away; for example, anaSeat 3 puts luis in seat 1,
        // bea in 2 and pepe in 4.
        for (int s = 1, o = 0; s <= 4; s++) {
            if (s != anaSeat) {
                server.addUser(others[o], "secreto");
                server.seat(others[o++], 1, s);
            }
        }
        // Each deal string here splits into 40 card names for the server's next deal.
        server.setNextDeal(Arrays.asList(deal.split(" ")));
        HomeActivity home = logIn("ana");
        click(home, R.id.btn_play);
        RoomsActivity rooms = follow(home, RoomsActivity.class);
        // sit reads row 0, so the wait ends only once the list holds a table.
        waitFor("the tables", () -> rooms.roomList.getCount() > 0);
        return rooms;
    }

    /** Ana takes the last seat through the lobby and the game table opens. */
    PlayActivity sit(RoomsActivity rooms, int seat) {
        // Row 0's view is built from the adapter to reach its seat buttons. button1 to button3
        // stand for seats 1 to 3, so seat must be in that range; for example, seat 3 presses
        // button3.
        View table = rooms.roomList.getAdapter().getView(0, null, rooms.roomList);
        table.findViewById(new int[]{R.id.button1, R.id.button2, R.id.button3}[seat - 1]).performClick();
        PlayActivity play = open(PlayActivity.class, next(rooms, PlayActivity.class));
        // Zero missed heartbeats and a tag on the tenth slot mean the socket is live and the whole
        // hand is drawn.
        waitFor("the hand and a heartbeat", () -> play.missed_heartbeats == 0 && !tag(play, R.id.my_card_10).isEmpty());
        return play;
    }

    /** The next screen of that class started (the lobby may start the table more than once). */
    static Intent next(Activity from, Class<?> screen) {
        Intent[] next = new Intent[1];
        // Each poll takes one started intent and drops it if it belongs to another screen, until
        // one of the wanted class comes. The one-element array lets the lambda hand that intent
        // out.
        waitFor(screen.getSimpleName(), () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null
                && new ComponentName(from, screen).equals(next[0].getComponent()));
        return next[0];
    }

    PlayActivity table() {
        return sit(lobby(DEAL, 1), 1);
    }

    static String tag(PlayActivity play, int id) {
        // String.valueOf turns a null tag into "null". An emptied slot reads "", as the hand
        // checks below expect.
        return String.valueOf(play.findViewById(id).getTag());
    }

    /** The card an image view draws, by its drawable's name without the "d" ("blank" when none). */
    static String art(PlayActivity play, int id) {
        ImageView view = play.findViewById(id);
        // The resource id the drawable was created from gives its entry name; for example, do5
        // gives o5.
        return play.getResources().getResourceEntryName(shadowOf(view.getDrawable()).getCreatedFromResId()).replaceFirst("^d", "");
    }

    /** A call of another player's client; gives the session cookie it sets, or else the answer. */
    String get(String pathAndQuery, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(server.httpUrl() + pathAndQuery).openConnection();
        // Without a cookie the call comes from a fresh client, as for a login. With one, it acts
        // in that session.
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        String answer = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String set = c.getHeaderField("Set-Cookie");
        // Only the name=value part before the first semicolon is kept, ready to be sent back as
        // the Cookie header.
        return set == null ? answer : set.split(";")[0];
    }

    /** Ana plays her first card on each of her turns through the three games of the match. */
    void playOutTheMatch(PlayActivity play, String deal) {
        // 30 turns: three games of ten tricks, with ana playing once per trick.
        for (int i = 0; i < 30; i++) {
            // Tricks left in the game: i = 0 or 10 gives "10 bazas hasta final", and i = 9 gives
            // "1 baza hasta final" in the singular.
            String left = (10 - i % 10) + (i % 10 == 9 ? " baza" : " bazas") + " hasta final";
            // Waits for the counter and for slot 1 to hold a card again before clicking it.
            waitFor(left, () -> text(play, R.id.arrastre).equals(left) && !tag(play, R.id.my_card_1).isEmpty());
            if (i % 10 == 0) {
                // Set during a game's first trick, so the next game is dealt the same cards.
                server.setNextDeal(Arrays.asList(deal.split(" ")));
            }
            click(play, R.id.my_card_1);
        }
    }

    @Test
    public void openingShowsHandTriumphPlayersScoreAndTurn() {
        PlayActivity play = table();
        String[] deal = DEAL.split(" ");
        // Each slot's tag and drawing both match one of the deal's first ten cards.
        for (int i = 0; i < 10; i++) {
            assertEquals(deal[i], tag(play, HAND[i]));
            assertEquals(deal[i], art(play, HAND[i]));
        }
        // The deal's 40th card is shown as the triumph.
        assertEquals("o5", art(play, R.id.triumph));
        waitFor("the players", () -> text(play, R.id.user_right).equals("pepe"));
        // Seats go round from ana: seat 2 on the left, 3 up and 4 on the right.
        assertEquals("ana luis bea", text(play, R.id.user_down) + " " + text(play, R.id.user_left) + " " + text(play, R.id.user_up));
        assertEquals("Puntos:\n0\n0", text(play, R.id.score));
        assertEquals("Partidas:\n0\n0", text(play, R.id.games));
        assertEquals("10 bazas hasta final", text(play, R.id.arrastre));
        // The turn circle is on ana's side, so seat 1 plays first here.
        assertEquals("circle_turn", art(play, R.id.down));
        assertTrue(text(play, R.id.user_down_timer).matches("1[01]"));
    }

    @Test
    public void playedCardsGoToTheirSeatsTricksEndAndIllegalCardsAreRefused() throws IOException {
        // With ana in seat 3, luis in seat 1 sits up and bea in seat 2 sits right, so their cards
        // show there.
        PlayActivity play = sit(lobby(THIRD, 3), 3); // luis and bea, played by the stand-in, lead
        waitFor("bea's card", () -> "c".equals(play.findViewById(R.id.right).getTag()));
        assertEquals("c3 c12 circle_turn", art(play, R.id.up) + " " + art(play, R.id.right) + " " + art(play, R.id.down));
        // The cookie returned here is sent with pepe's plays below.
        String pepe = get("/api/login/?username=pepe&password=secreto", null); // his own client: the stand-in waits for him
        // Slot 8 holds c1, following the copas lead.
        click(play, R.id.my_card_8);
        waitFor("pepe's turn", () -> art(play, R.id.left).equals("circle_turn"));
        assertEquals("c1 blank", art(play, R.id.down) + " " + art(play, R.id.my_card_8));
        click(play, R.id.my_card_1); // pepe's turn
        waitForToast(ILLEGAL);
        // A play from pepe's session must be answered with OK, and ana's toast then reports the
        // trick lost.
        assertTrue(get("/user_play/?card_value=o2", pepe).contains("OK")); // pepe trumps and takes the trick
        waitForToast("Has perdido esta ronda");
        assertTrue(get("/user_play/?card_value=o4", pepe).contains("OK")); // luis and bea follow
        waitFor("bea's card", () -> "c".equals(play.findViewById(R.id.right).getTag()));
        // Next trick: pepe's o4 on the left, luis's b2 up, bea's c7 on the right, and ana to play.
        assertEquals("o4 b2 c7 circle_turn", art(play, R.id.left) + " " + art(play, R.id.up) + " "
                + art(play, R.id.right) + " " + art(play, R.id.down));
        // Limit -1 keeps the trailing empty string, giving ten entries. c1 is gone, the later
        // cards moved up and slot 10 is empty.
        String[] hand = "o1 o3 o12 o11 o10 o7 o6 e1 b1 ".split(" ", -1);
        for (int i = 0; i < 10; i++) {
            assertEquals(hand[i], tag(play, HAND[i]));
        }
        // Ana still holds oros, so espadas on an oros lead is refused.
        click(play, R.id.my_card_8); // e1 on o4
        waitForToast(ILLEGAL);
    }

    @Test
    public void singingNeedsATrickTakenByTheTeam() {
        // Ana's team has taken no trick yet, so singing is refused.
        PlayActivity play = table();
        click(play, R.id.user_sing);
        waitForToast("No puedes cantar");
        // Ana leads o1 and takes the trick, which makes singing possible.
        click(play, R.id.my_card_1);
        waitForToast("Has ganado esta ronda");
        click(play, R.id.user_sing);
        waitFor("the 40 in the score", () -> text(play, R.id.score).equals("Puntos:\n71\n0"));
        Toast line = ShadowToast.getLatestToast();
        // The announcement is a custom toast: its R.id.text view holds the line, and it is placed
        // at the bottom centre.
        assertEquals("ana canta las 40 en oros", ((TextView) line.getView().findViewById(R.id.text)).getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, line.getGravity());
    }

    @Test
    public void pressingTheTriumphChangesItForTheSevenOnlyWhenHeld() {
        PlayActivity play = table();
        // Ana holds o7 in slot 6, so pressing the triumph swaps it for the o5 shown.
        click(play, R.id.triumph);
        waitFor("the 7 as triumph", () -> art(play, R.id.triumph).equals("o7"));
        assertEquals("o5", tag(play, R.id.my_card_6));
        // The seven is no longer in hand, so a second press is refused.
        click(play, R.id.triumph);
        waitForToast("No puedes cambiar el 7");
    }

    @Test
    public void aCardDraggedOntoAnotherSwapsWithItAndTheOrderStays() {
        PlayActivity play = table();
        View dragged = play.findViewById(R.id.my_card_1);
        // A long press starts a drag, which the window manager shadow records.
        dragged.performLongClick();
        assertNotNull(ShadowWindowManagerGlobal.getLastDragClipData()); // the long press started a drag
        // A drop on slot 2 that carries slot 1's view as local state swaps their cards.
        play.findViewById(R.id.my_card_2).dispatchDragEvent(
                DragEventBuilder.newBuilder().setAction(DragEvent.ACTION_DROP).setLocalState(dragged).build());
        assertEquals("o3 o1", tag(play, R.id.my_card_1) + " " + tag(play, R.id.my_card_2));
        // The new order reaches the server's copy of ana's hand.
        waitFor("the order on the server", () -> server.hand("ana").get(0).equals("o3"));
        // Slot 10 holds b1. Playing it forces the hand to be redrawn for the next trick, and the
        // swapped order must survive that.
        click(play, R.id.my_card_10);
        waitFor("the next trick", () -> text(play, R.id.arrastre).startsWith("9 "));
        assertEquals("o3 o1", tag(play, R.id.my_card_1) + " " + tag(play, R.id.my_card_2));
    }

    @Test
    public void withoutHeartbeatsTheSocketReconnectsAndTheStateIsFetchedAgain() {
        PlayActivity play = table();
        ActivityController<?> screen = opened.get(opened.size() - 1);
        screen.pause().stop(); // closes the socket
        screen.restart().start().resume();
        waitFor("the state fetched on return", () -> !play.progressDialog.isShowing());
        click(play, R.id.my_card_1); // the trick's lines are missed
        // Runs the tasks due within nine seconds of looper time without actually waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        // The state fetched again shows the next trick, with o3 first after o1 was played.
        waitFor("the state after the trick", () -> text(play, R.id.arrastre).startsWith("9 ") && tag(play, R.id.my_card_1).equals("o3"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three more seconds of looper time must bring a heartbeat on the reopened socket.
        waitFor("a heartbeat on the new socket", () -> play.missed_heartbeats == 0);
    }

    @Test
    public void aWonMatchShowsTheInterstitialThenTheRanking() {
        RoomsActivity rooms = lobby(DEAL, 1);
        server.setStats("ana", 1400, 6, 3);
        rooms.openAppInPlayStore(rooms); // sharing gives promotions 10 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the promotions", () -> server.promoRemaining("ana") > 0);
        PlayActivity play = sit(rooms, 1);
        // Ana in seat 1 plays out all three games, with the same deal each time.
        playOutTheMatch(play, DEAL);
        Intent ranking = next(play, RankingActivity.class);
        // The default of false makes this check fail if the extra is missing.
        assertTrue(ranking.getBooleanExtra("user_has_won", false));
        assertTrue(play.interstitialLoaded);
        assertTrue(ShadowToast.showedToast("Fin de la partida: gana la pareja 1"));
        assertTrue(ShadowToast.showedToast("Enhorabuena. Has ganado."));
        assertEquals("Partidas:\n3\n0", text(play, R.id.games));
    }

    @Test
    public void aLostMatchOpensTheRankingWithoutInterstitial() {
        PlayActivity play = sit(lobby(LOSING, 2), 2);
        playOutTheMatch(play, LOSING);
        Intent ranking = next(play, RankingActivity.class);
        // The default of true makes this check fail if the extra is missing.
        assertFalse(ranking.getBooleanExtra("user_has_won", true));
        assertFalse(play.interstitialLoaded);
        assertTrue(ShadowToast.showedToast("Lo siento. Has perdido."));
        assertEquals("Partidas:\n0\n3", text(play, R.id.games));
    }

    @Test
    public void helpButtonShowsTheTableHelp() {
        PlayActivity play = table();
        // The table shows the help button that GuinyoteActivity hides unless a screen shows it.
        assertEquals(View.VISIBLE, play.helpButton.getVisibility());
        play.helpButton.performClick();
        idle();
        String help = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(help, help.startsWith("La partida concluye al ganar la pareja un coto (3 partidas)"));
    }
}
