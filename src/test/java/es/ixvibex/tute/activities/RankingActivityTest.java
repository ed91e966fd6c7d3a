/*
 * Tests the ranking screen against a GameServer seeded with 54 players whose points fall as their
 * number rises, and with two couples. The custom opener counts every non-empty page the list
 * adapter reports. Each check then waits for an exact total of server replies before it reads the
 * title, the paging buttons and the rows. The tests cover paging with the user's own row marked,
 * the couple ranking as seen by a device with nobody logged in, and the single review request
 * after a won match.
 */
package es.ixvibex.tute.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import es.ixvibex.tute.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class RankingActivityTest extends Screens {
    /**
     * Kept so a test can drive the same screen through more lifecycle steps after it opened.
     */
    ActivityController<RankingActivity> controller;
    /**
     * A running total across the whole test, never reset: show compares it to exact numbers, so
     * each later check must count every page received so far.
     */
    int pages;

    @Before
    public void players() {
        // p1 gets 1499 points and p54 gets 1446, so rank follows the number. With "yo" on top at
        // 2000, page 2 starts at position 51 with p50, so a page holds 50 rows.
        for (int i = 1; i <= 54; i++) {
            server.addUser("p" + i, "x");
            server.setStats("p" + i, 1500 - i, 10, 4);
        }
        // These two couples give the couple ranking exactly two rows, with p1 - p3 first.
        server.setPartner("p1", "p3");
        server.setPartner("p2", "p4");
    }

    /**
     * Opens the ranking as Screens.open does, counting the pages the server sends: the screen asks
     * twice at the start and on each spinner choice (on selection and on layout), and a late page
     * would overwrite the one a test waits for.
     */
    RankingActivity ranking(Intent intent) {
        controller = Robolectric.buildActivity(RankingActivity.class, intent).create().start().postCreate(null);
        opened.add(controller);
        RankingActivity r = controller.get();
        // Registered before resume so the first two pages are counted; the isEmpty check skips
        // changes that only clear the list.
        r.userList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                pages += r.users.isEmpty() ? 0 : 1;
            }
        });
        // Resuming sends the two opening requests, which is why the first show expects a total of
        // 2.
        controller.resume().visible().topActivityResumed(true);
        show(r, 2, "Página 1 de 2", false, true);
        return r;
    }

    /** Waits until the screen has got pagesSent pages in all, then checks the page it shows. */
    void show(RankingActivity r, int pagesSent, String title, boolean prev, boolean next) {
        // Waiting on the count rather than the title, since an earlier reply can already show the
        // same title before a later one replaces it.
        waitFor(title, () -> pages == pagesSent);
        assertEquals(title, text(r, R.id.title));
        assertEquals(prev, r.findViewById(R.id.prev).isEnabled());
        assertEquals(next, r.findViewById(R.id.next).isEnabled());
    }

    static String row(RankingActivity r, int i, int... cells) {
        // Makes the ListView lay out its children, without which getChildAt returns nothing to
        // read.
        shadowOf(r.userList).populateItems();
        String shown = "";
        for (int id : cells) {
            shown += ((TextView) r.userList.getChildAt(i).findViewById(id)).getText() + " ";
        }
        return shown.trim();
    }

    static int color(RankingActivity r, int i) {
        return ((ColorDrawable) r.userList.getChildAt(i).findViewById(R.id.cell).getBackground()).getColor();
    }

    @Test
    public void pagesThePlayersWithTheUsersRowMarked() {
        HomeActivity home = logIn("yo");
        server.setStats("yo", 2000, 8, 6);
        click(home, R.id.btn_ranking);
        RankingActivity r = ranking(started(home));
        // 6 won of 8 played gives 75.00; points and percentage are shown with two decimals.
        assertEquals("1 yo 2000.00 8 6 75.00", row(r, 0, R.id.user_pos, R.id.user_name, R.id.user_points,
                R.id.user_played, R.id.user_won, R.id.user_percentage));
        // The user's own row has a background unlike the opaque white of the other rows.
        assertEquals(0xFFDFF0D8, color(r, 0));
        assertEquals("2 p1", row(r, 1, R.id.user_pos, R.id.user_name));
        assertEquals(0xFFFFFFFF, color(r, 1));

        click(r, R.id.next);
        // Next sends one request, so the total goes from 2 to 3.
        show(r, 3, "Página 2 de 2", true, false);
        assertEquals("51 p50", row(r, 0, R.id.user_pos, R.id.user_name));
        click(r, R.id.prev);
        show(r, 4, "Página 1 de 2", false, true);

        click(r, R.id.helpButton);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("sistema ELO"));
        // Without the user_has_won extra no review manager is made.
        assertNull(r.manager);
    }

    @Test
    public void couplesHaveTheirOwnSinglePageAndLoggedOutUsersSeeTheRankingToo() {
        RankingActivity r = ranking(new Intent());
        // Each spinner choice sends two requests, on selection and on layout, so 2 becomes 4.
        r.spinner1.setSelection(1);
        show(r, 4, "Página 1 de 1", false, false);
        assertEquals("1 p1 - p3", row(r, 0, R.id.user_pos, R.id.user_name));
        assertEquals(2, r.userList.getChildCount());
        r.spinner1.setSelection(0);
        // Back on the players ranking and then to couples and back again, the counts rise by 2 per
        // choice and 1 per page button. The last check shows the players ranking returns to page
        // 2, where it was left.
        show(r, 6, "Página 1 de 2", false, true);
        click(r, R.id.next);
        show(r, 7, "Página 2 de 2", true, false);
        r.spinner1.setSelection(1);
        show(r, 9, "Página 1 de 1", false, false);
        r.spinner1.setSelection(0);
        show(r, 11, "Página 2 de 2", true, false);
    }

    @Test
    public void aWonMatchAsksForOneReview() {
        logIn("yo");
        RankingActivity r = ranking(new Intent().putExtra("user_has_won", true));
        assertNotNull(r.reviewInfo);
        Object manager = r.manager;
        // Pausing and resuming again must keep the one manager made after the win, so no second
        // review is asked for.
        controller.pause().stop().restart().resume();
        idle();
        assertSame(manager, r.manager);
    }
}
