/*
 * Tests the lobby screen against GameServer: table rows, reloads, seating alone or with the
 * partner, refusals, private tables, the chat with reports, the share promotion, tournaments and
 * help. Helpers render each table as text and seat other users on the server until the lobby hears
 * it on its channel. secondsToReload reads the lobby's reload timer from the main looper. Tests
 * move the looper clock forward with idleFor to fire reloads and reconnects.
 */
package es.ixvibex.tute.activities;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import es.ixvibex.tute.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class RoomsActivityTest extends Screens {

    @Test
    public void tablesShowTheirPlayersAndFollowTheLobbyChannel() {
        HomeActivity home = logIn("ana");
        users("bea", "carl");
        server.seat("bea", 1, 2);
        RoomsActivity lobby = lobby(home);
        // Example of the row format: bea holds seat 2; the free seats show only "+", since ana has
        // no partner yet.
        assertEquals("Mesa 1: + bea + +", row(lobby, 1));
        assertEquals("Mesa 2: + + + +", row(lobby, 2));
        // Right after opening, the next reload is 10 seconds away.
        assertEquals(10, secondsToReload());
        server.setPartner("ana", "bea");
        // Moving the clock 10 seconds fires that reload. It picks up the new partner, so every
        // free seat shows both the seat button and the couple button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the couple buttons", () -> row(lobby, 1).equals("Mesa 1: +& bea +& +&"));
        seatOther(lobby, "carl", 2, 3);
        // After a seat change heard on the channel, the next reload is scheduled 60 seconds ahead.
        assertEquals(60, secondsToReload());
    }

    @Test
    public void aTableTheServerOpensShowsAtTheNextReload() {
        HomeActivity home = logIn("ana");
        users("bea", "carl");
        RoomsActivity lobby = lobby(home);
        server.addTable();
        server.seat("bea", 7, 2);
        seatOther(lobby, "carl", 1, 1); // the channel's seats list more tables than the lobby holds
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // The seventh table only appears once the 60-second reload has run.
        waitFor("the new table", () -> lobby.rooms.size() == 7);
        assertEquals("Mesa 7: + bea + +", row(lobby, 7));
    }

    @Test
    public void theChatComesBackAfterTheSocketIsLost() {
        HomeActivity home = logIn("ana");
        users("bea");
        RoomsActivity lobby = lobby(home);
        // bea speaks again on each round, because lines said before the lobby's socket connects
        // never reach it.
        waitFor("bea's line", () -> {
            server.say("bea", "hola");
            return !lobby.chats.isEmpty();
        });
        server.dropSockets();
        waitFor("bea's line on a new socket", () -> {
            // Each round moves the clock 10 seconds so the lobby's reconnect can run before bea
            // speaks again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            server.say("bea", "sigo aquí");
            return lobby.chats.stream().anyMatch(line -> line.endsWith("sigo aquí"));
        });
    }

    @Test
    public void seatsAloneOrWithThePartnerAndTheFullTableGoesToPlay() {
        HomeActivity home = logIn("ana");
        users("bea", "carl", "dan");
        server.setPartner("ana", "bea");
        RoomsActivity lobby = lobby(home);
        // button3 seats ana alone in seat 3 of table 1.
        click(table(lobby, 1), R.id.button3);
        waitFor("ana seated", () -> row(lobby, 1).equals("Mesa 1: +& +& ana +&"));
        // The couple button at seat 2 seats ana there and bea in seat 4, and ana leaves table 1.
        click(table(lobby, 2), R.id.button2_couple);
        waitFor("ana and bea seated", () -> row(lobby, 2).equals("Mesa 2: +& ana +& bea"));
        assertEquals("Mesa 1: +& +& +& +&", row(lobby, 1));
        seatOther(lobby, "carl", 2, 1);
        // dan fills the fourth seat of table 2, and the full table starts the play screen.
        server.seat("dan", 2, 3);
        assertEquals(PlayActivity.class.getName(), started(lobby).getComponent().getClassName());
        // A new lobby opened while ana sits at a full table goes straight to play.
        click(home, R.id.btn_play);
        RoomsActivity again = follow(home, RoomsActivity.class);
        assertEquals(PlayActivity.class.getName(), started(again).getComponent().getClassName());
    }

    @Test
    public void refusedSeatsShowTheServersReasonAndOtherTablesGamesStayThere() {
        HomeActivity home = logIn("ana");
        users("bea", "carl", "dan", "eva", "fer");
        server.setPartner("ana", "bea");
        RoomsActivity lobby = lobby(home);
        // carl takes seat 3. ana's couple button at seat 1 would need that seat for bea, so the
        // server refuses it.
        seatOther(lobby, "carl", 3, 3);
        click(table(lobby, 3), R.id.button1_couple);
        waitForToast("El puesto de tu pareja está ocupado");
        // Table 3 fills without ana, and bea sits elsewhere; ana is at no full table, so no screen
        // is started.
        server.seat("dan", 3, 1);
        server.seat("eva", 3, 2);
        server.seat("fer", 3, 4);
        seatOther(lobby, "bea", 4, 1);
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void aPrivateTableTakesThePasswordGivenAfterTheVideo() {
        HomeActivity home = logIn("ana");
        server.setStats("ana", 1400, 7, 3);
        RoomsActivity lobby = lobby(home);
        click(table(lobby, 2), R.id.privateButton);
        // The video step comes between this confirmation and the message that gives the password.
        press("¿Desea hacer la sala privada", BUTTON_POSITIVE);
        waitFor("the password", () -> message().startsWith("La sala Mesa 2 será privada"));
        // The neutral button copies the password to the clipboard, where the test reads it.
        press("La sala Mesa 2", BUTTON_NEUTRAL);
        ClipboardManager clipboard = lobby.getSystemService(ClipboardManager.class);
        String password = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(message().contains("\n" + password + "\n"));
        // The next reload shows the table as private by disabling its private button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the lock", () -> !table(lobby, 2).findViewById(R.id.privateButton).isEnabled());
        // A wrong password is refused with a toast, and the right one seats ana in seat 1.
        enterPassword(lobby, "1234");
        waitForToast("La contraseña de la mesa no es correcta");
        enterPassword(lobby, password);
        waitFor("ana seated", () -> row(lobby, 2).equals("Mesa 2: ana + + +"));
    }

    void enterPassword(RoomsActivity lobby, String password) {
        click(table(lobby, 2), R.id.button1);
        AlertDialog ask = dialog("Introduzca la contraseña");
        ((TextView) shadowOf(ask).getView()).setText(password);
        ask.getButton(BUTTON_POSITIVE).performClick();
    }

    @Test
    public void chatLinesShowUnlessTheirSenderWasReported() {
        HomeActivity home = logIn("ana");
        users("bea", "carl");
        RoomsActivity lobby = lobby(home);
        seatOther(lobby, "carl", 1, 1);
        type(lobby, R.id.sendText, "hola");
        click(lobby, R.id.sendButton);
        waitFor("ana's line", () -> lobby.chats.size() == 1);
        server.say("bea", "buenas");
        waitFor("bea's line", () -> lobby.chats.size() == 2);
        assertTrue(((TextView) line(lobby, 0, R.id.txt)).getText().toString().endsWith(" - ana : hola"));
        // A user's own line has no report button, and other users' lines have one.
        assertEquals(View.GONE, line(lobby, 0, R.id.reportButton).getVisibility());
        assertEquals(View.VISIBLE, line(lobby, 1, R.id.reportButton).getVisibility());
        line(lobby, 1, R.id.reportButton).performClick();
        press("Reportar usuario", BUTTON_POSITIVE);
        waitForToast("Reportado");
        // Once bea is on the black list, her later lines are dropped. That is why only carl's line
        // makes the third.
        waitFor("the black list", () -> lobby.blackList.contains("bea"));
        server.say("bea", "otra");
        server.say("carl", "hola a todos");
        waitFor("carl's line", () -> lobby.chats.size() == 3);
        assertTrue(lobby.chats.get(2).endsWith(" - carl : hola a todos"));
    }

    static View line(RoomsActivity lobby, int n, int id) {
        // Builds a fresh row from the adapter, so it reflects the current chat list even off
        // screen.
        return lobby.chatList.getAdapter().getView(n, null, lobby.chatList).findViewById(id);
    }

    @Test
    public void sharingTheAppGivesThePromotion() {
        HomeActivity home = logIn("ana");
        String share = home.getString(R.string.share_app_message);
        RoomsActivity lobby = null;
        // The share dialog shows at random on some lobby openings. Each round opens a new lobby,
        // so lobby ends as the one showing the dialog, and 300 rounds is the cap.
        for (int i = 0; ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            assertTrue("the share dialog shows on one start in ten", i < 300);
            click(home, R.id.btn_play);
            lobby = follow(home, RoomsActivity.class);
        }
        press(share, BUTTON_POSITIVE);
        Intent chooser = started(lobby);
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("the promotion", () -> server.promoRemaining("ana") > 0);
        click(home, R.id.btn_ranking);
        RankingActivity ranking = follow(home, RankingActivity.class);
        // The ranking screen reads the promotion the server granted after the share.
        waitFor("the ranking", () -> ranking.promo_remaining == 10);
    }

    @Test
    public void aTournamentGameWaitsInItsOwnScreenUntilItStarts() {
        HomeActivity home = logIn("ana");
        users("bea", "carl", "dan");
        server.addTournament("Copa", "ana", "bea", "carl", "dan");
        click(home, R.id.btn_play);
        RoomsActivity lobby = follow(home, RoomsActivity.class);
        // A tournament game of ana's makes the lobby start the waiting screen without any tap.
        waitFor("the waiting screen", () -> shadowOf(lobby).peekNextStartedActivity() != null);
        // The last task on the looper is no longer the 10-second reload.
        assertTrue("the lobby stopped reloading", secondsToReload() < 10);
        WaitingTournamentGameActivity wait = follow(lobby, WaitingTournamentGameActivity.class);
        String[] info = text(wait, R.id.tournament_info).split("\n");
        // The tournament details take nine lines, the first naming the tournament.
        assertEquals(9, info.length);
        assertEquals("Torneo: Copa", info[0]);
        server.startTournament("Copa");
        // After the tournament starts, the next 10 seconds let the waiting screen notice it and
        // start play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(PlayActivity.class.getName(), started(wait).getComponent().getClassName());
    }

    @Test
    public void helpExplainsTheLobby() {
        RoomsActivity lobby = lobby(logIn("ana"));
        click(lobby, R.id.helpButton);
        dialog("En esta pantalla aparecen 2 secciones");
    }

    /** The latest dialog, checked to start with the given message. */
    static AlertDialog dialog(String message) {
        // The real message is the failure text, to show what came up instead.
        assertTrue(message(), message().startsWith(message));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void press(String message, int button) {
        dialog(message).getButton(button).performClick();
        // Lets the handlers posted by the click run before the test goes on.
        idle();
    }

    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The user's lobby, opened from the home screen's play button, with its tables loaded. */
    RoomsActivity lobby(HomeActivity home) {
        click(home, R.id.btn_play);
        RoomsActivity lobby = follow(home, RoomsActivity.class);
        // Both the tables and the user's own name must have come back before seat buttons are
        // read.
        waitFor("the tables", () -> lobby.roomsLoaded && !lobby.my_name.isEmpty());
        return lobby;
    }

    void users(String... names) {
        for (String name : names) {
            server.addUser(name, "x");
        }
    }

    /** Seats a user from another client, again until the lobby hears it on its channel. */
    void seatOther(RoomsActivity lobby, String user, int table, int seat) {
        // The seat is asked again on each round until the lobby's channel delivers it into the
        // row.
        waitFor(user + " seated", () -> {
            server.seat(user, table, seat);
            return row(lobby, table).contains(user);
        });
    }

    /**
     * Clicks a view inside a table or chat row, which Screens.click cannot reach through the
     * activity.
     */
    static void click(View cell, int id) {
        cell.findViewById(id).performClick();
        idle();
    }

    static View table(RoomsActivity lobby, int n) {
        // Tables are numbered from 1, as in "Mesa 1", while adapter positions start at 0.
        return lobby.roomList.getAdapter().getView(n - 1, null, lobby.roomList);
    }

    /** A table as shown: its name, then each seat's player, or + for a seat button and & for a couple button. */
    static String row(RoomsActivity lobby, int n) {
        View cell = table(lobby, n);
        StringBuilder s = new StringBuilder(((TextView) cell.findViewById(R.id.room_name)).getText() + ":");
        // For each of the four seats: the player's name, the seat button and the couple button, in
        // that order.
        int[][] ids = {{R.id.user_1, R.id.button1, R.id.button1_couple}, {R.id.user_2, R.id.button2, R.id.button2_couple},
                {R.id.user_3, R.id.button3, R.id.button3_couple}, {R.id.user_4, R.id.button4, R.id.button4_couple}};
        for (int[] seat : ids) {
            s.append(" ");
            TextView user = cell.findViewById(seat[0]);
            // A seat shows the name when taken and otherwise one or both buttons, so "+&" means a
            // free seat that can also be taken as a couple.
            s.append(user.getVisibility() == View.VISIBLE ? user.getText() : "");
            s.append(cell.findViewById(seat[1]).getVisibility() == View.VISIBLE ? "+" : "");
            s.append(cell.findViewById(seat[2]).getVisibility() == View.VISIBLE ? "&" : "");
        }
        return s.toString();
    }

    /** Seconds to the lobby's next reload: its task is the last one the main looper has. */
    static long secondsToReload() {
        // The task's time minus the current uptime, rounded; a task 59,600 ms ahead gives 60.
        return Math.round((shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis()) / 1000.0);
    }
}
