/*
 * Robolectric tests for the profile screen of a given USER_ID, viewed as a logged-out user, a
 * stranger, a friend or the owner, checking its header, statistics chart, friends tab and wall
 * tab. openProfile builds the activity and waits until the ViewPager has an adapter, which the
 * tests treat as the profile having loaded. tabList then selects a tab and waits for that tab's
 * list adapter, and row asks the adapter for a fresh row view. Friendship tests switch users with
 * relogin and reopen profiles, so each change is checked as stored on the server and seen from the
 * other side. The last test drives the wall screen started from the home drawer.
 */
package com.galvevia;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile (header, statistics, friends, wall tabs), friendship actions and the wall screen. */
public class ProfileTest extends AppTestBase {

    /**
     * Builds and fully sets up the activity for the given id, then waits until the pager gets its
     * adapter, so callers read header and tab data only after the profile has loaded rather than
     * the bare layout.
     */
    private ProfileActivity openProfile(int userId) throws Exception {
        Intent in = new Intent(context(), ProfileActivity.class).putExtra("USER_ID", userId);
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, in).setup().get();
        waitFor(() -> ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter() != null);
        return a;
    }

    /** The list of the shown tab page (friends or wall), once its adapter is set. */
    private ListView tabList(ProfileActivity a, int tab, int includeId) throws Exception {
        final View page = selectTab(a, tab);
        // The tab page holds an included layout whose id is passed as includeId, and the list
        // inside it always has the id R.id.list, which is why two lookups are needed.
        final ListView lv = page.findViewById(includeId).findViewById(R.id.list);
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    /** Row view of a list, made by the app's adapter. */
    private static View row(ListView lv, int position) {
        // Passing null as convertView makes the adapter inflate a new row, so this works even for
        // positions the ListView has not laid out; the row is not a child of the list, but its
        // click listeners still come from the adapter.
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void profileShowsStatisticsFriendsAndWall() throws Exception {
        login("sakura", "sakura123");
        final ProfileActivity a = openProfile(2);
        assertEquals("kenji", text(a, R.id.user_nick));
        // The friend count in the header is read once openProfile has returned.
        assertEquals("2", text(a, R.id.user_friends));
        // Three pages here because the viewer and the owner are friends; logged-out viewers and
        // strangers get two, as loggedOutAndStrangersSeeNoWall checks.
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());

        // statistics: kenji's list has two watched anime and one being watched
        waitFor(() -> text(a, R.id.profile_zhlednuto).equals("2"));
        assertEquals("1", text(a, R.id.profile_rozkoukano));
        assertEquals("0", text(a, R.id.profile_chci_videt));
        // Asserted after the counts arrived, so the loading view is checked once the statistics
        // load has finished.
        assertEquals(View.GONE, a.getLoading().getVisibility());
        LineChart line = a.findViewById(R.id.chart_epizode_watched);
        // The x-axis formatter maps value 0 to today's date as dd.MM, so the chart's first point
        // is today; the expected text is built from LocalDate.now() at run time and does not
        // depend on the day the test runs.
        assertEquals(DateTimeFormatter.ofPattern("dd.MM").format(LocalDate.now()),
                line.getXAxis().getValueFormatter().getFormattedValue(0f, line.getXAxis()));

        // Tab 1 is the friends tab; rows come in the adapter's order, here sakura before tomas.
        ListView friends = tabList(a, 1, R.id.id_of_friends_list);
        assertEquals(2, friends.getAdapter().getCount());
        assertEquals("sakura", text(row(friends, 0), R.id.user_list_item_nick));
        assertEquals("tomas", text(row(friends, 1), R.id.user_list_item_nick));

        // Tab 2 is the wall tab, present only because the pager has three pages.
        ListView wall = tabList(a, 2, R.id.id_of_wall_list);
        // contains rather than equals, so any further text in the title does not fail the check.
        assertTrue(text(row(wall, 0), R.id.wall_title).contains("kenji ohodnotil anime Tetsu no Kyojin"));
    }

    @Test
    public void ownStatisticsCountTheLastSevenDays() throws Exception {
        login("sakura", "sakura123");
        // User 1 is the logged-in user's own id, so this is the owner's view.
        final ProfileActivity a = openProfile(1);
        waitFor(() -> text(a, R.id.profile_zhlednuto).equals("2"));
        assertEquals("2", text(a, R.id.profile_rozkoukano));
        assertEquals("1", text(a, R.id.profile_chci_videt));
        // The 4 episodes in this text equal the sum of the seven daily values checked below:
        // 0+1+1+1+0+1+0 = 4.
        assertEquals("Zhlédnuto 4 epizod, celkem 1 h 24 min", text(a, R.id.watched_full_text));
        // episodes per day, today first: 1, 2, 3 and 5 days ago
        LineData line = ReflectionHelpers.getField(a.findViewById(R.id.chart_epizode_watched), "data");
        StringBuilder perDay = new StringBuilder();
        // Each entry's y is cast to int and appended as decimal digits, so the string has exactly
        // one digit per day only while every daily count is below 10.
        for (Entry e : line.getDataSets().get(0).getEntries()) perDay.append((int) e.getY());
        // Seven characters, index 0 being today: 0 today, 1 for each of 1, 2 and 3 days ago, 0 for
        // 4 days ago, 1 for 5 days ago, 0 for 6 days ago.
        assertEquals("0111010", perDay.toString());
        // own profile: no friend/message buttons, but the wall tab
        assertEquals(View.GONE, a.findViewById(R.id.user_friends_btn).getVisibility());
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void loggedOutAndStrangersSeeNoWall() throws Exception {
        // No login has been made, so the profile is opened by a logged-out viewer.
        ProfileActivity a = openProfile(2);
        assertEquals("kenji", text(a, R.id.user_nick));
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        // After the profile has loaded, both buttons stay disabled for a logged-out viewer; clicks
        // made before the load are covered by the next test.
        assertFalse(a.findViewById(R.id.user_friends_btn).isEnabled());
        assertFalse(a.findViewById(R.id.user_message_btn).isEnabled());

        // hana is not a friend of kenji, so she still gets two pages, and the friend button shows
        // the same label that user 5's profile shows before a request is sent.
        login("hana", "hana123");
        a = openProfile(2);
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter().getCount());
        assertEquals(string(R.string.button_profile_friends), text(a, R.id.user_friends_btn));
    }

    @Test
    public void loggedOutButtonsAskToLogInBeforeTheProfileLoads() throws Exception {
        // Built directly instead of through openProfile, so the clicks below happen before the
        // profile load has finished.
        Intent in = new Intent(context(), ProfileActivity.class).putExtra("USER_ID", 2);
        final ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, in).setup().get();
        a.findViewById(R.id.user_friends_btn).performClick();
        // Each button, clicked before the load, shows a dialog with the not-logged-in title.
        assertEquals(string(R.string.not_logged_title), titleOf(latestDialog()));
        a.findViewById(R.id.user_message_btn).performClick();
        assertEquals(string(R.string.not_logged_title), titleOf(latestDialog()));
        // Waits for the load that setup started, so it finishes within this test.
        waitFor(() -> ((ViewPager) a.findViewById(R.id.viewpager)).getAdapter() != null);
    }

    @Test
    public void profileWallLoadsItsNextPageAtTheEnd() throws Exception {
        login("sakura", "sakura123");
        ListView wall = tabList(openProfile(1), 2, R.id.id_of_wall_list);
        // The first wall page holds 10 entries.
        assertEquals(10, wall.getAdapter().getCount());
        // Selecting the last row (index 9 of 10) counts as reaching the end and loads the next
        // page, which here adds one entry: 10 becomes 11.
        wall.setSelection(9);
        waitFor(() -> wall.getAdapter().getCount() == 11);
    }

    @Test
    public void friendRequestAcceptedThenBothSidesAreFriends() throws Exception {
        login("sakura", "sakura123");
        // User 5 starts with no friendship and no pending request with sakura, as the plain
        // friends label shows.
        final ProfileActivity a = openProfile(5);
        assertEquals(string(R.string.button_profile_friends), text(a, R.id.user_friends_btn));
        a.findViewById(R.id.user_friends_btn).performClick();
        // The button is disabled once the request is sent, so this wait marks the server reply
        // before its label and toast are read.
        waitFor(() -> !a.findViewById(R.id.user_friends_btn).isEnabled());
        assertEquals(string(R.string.button_profile_friend_req_sended), text(a, R.id.user_friends_btn));
        assertEquals(string(R.string.friend_req_sended_ok), ShadowToast.getTextOfLatestToast());

        // relogin switches the logged-in user; yuki now sees sakura's profile from the receiving
        // side of the request.
        relogin("yuki", "yuki123");
        final ProfileActivity b = openProfile(1);
        // A pending incoming request gives the button its solve label; clicking it opens a dialog
        // whose positive button accepts.
        assertEquals(string(R.string.button_profile_friend_req_solve), text(b, R.id.user_friends_btn));
        b.findViewById(R.id.user_friends_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The label turns into the remove-friend label only after the accept reply arrives, so the
        // toast is read after this wait.
        waitFor(() -> text(b, R.id.user_friends_btn).equals(string(R.string.button_profile_friend_remove)));
        assertEquals(string(R.string.friend_req_yes), ShadowToast.getTextOfLatestToast());

        relogin("sakura", "sakura123");
        ProfileActivity c = openProfile(5);
        assertEquals(string(R.string.button_profile_friend_remove), text(c, R.id.user_friends_btn));
        // Back as the sender: the friendship is seen from both sides, and the wall tab now
        // appears, giving three pages.
        assertEquals(3, ((ViewPager) c.findViewById(R.id.viewpager)).getAdapter().getCount());
    }

    @Test
    public void declineAndRemoveFromTheProfileButton() throws Exception {
        login("sakura", "sakura123");
        // tomas asked sakura: decline
        final ProfileActivity a = openProfile(4);
        a.findViewById(R.id.user_friends_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The decline toast marks the server reply; the label is checked afterwards.
        waitFor(() -> string(R.string.friend_req_no).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(string(R.string.button_profile_friends), text(a, R.id.user_friends_btn));
        // Reopening profile 4 reloads the friendship state, so the decline was stored and not only
        // shown.
        assertEquals(string(R.string.button_profile_friends), text(openProfile(4), R.id.user_friends_btn));

        // kenji is a friend: remove
        final ProfileActivity b = openProfile(2);
        b.findViewById(R.id.user_friends_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(b, R.id.user_friends_btn).equals(string(R.string.button_profile_friends)));
        assertEquals(string(R.string.friend_remove_ok), ShadowToast.getTextOfLatestToast());

        relogin("kenji", "kenji123");
        // The removal is also seen from kenji's side, where sakura's profile shows the plain
        // friends label again.
        ProfileActivity c = openProfile(1);
        assertEquals(string(R.string.button_profile_friends), text(c, R.id.user_friends_btn));
    }

    @Test
    public void longPressInOwnFriendsTabRemovesTheFriend() throws Exception {
        login("sakura", "sakura123");
        ProfileActivity a = openProfile(1);
        final ListView friends = tabList(a, 1, R.id.id_of_friends_list);
        assertEquals(2, friends.getAdapter().getCount());
        // getChildAt needs rows laid out as children of the list, hence this wait, unlike row(),
        // which builds detached views.
        waitFor(() -> friends.getChildCount() == 2);
        View hana = friends.getChildAt(1);
        assertEquals("hana", text(hana, R.id.user_list_item_nick));
        hana.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the long-press dialog's list is the item that removes the friend, as the
        // count and toast below show.
        dialog.getListView().performItemClick(null, 0, 0);
        waitFor(() -> friends.getAdapter().getCount() == 1);
        assertEquals("hana odebrán z přátel", ShadowToast.getTextOfLatestToast());
        // The remaining friend moves up to position 0 once hana is gone.
        assertEquals("kenji", text(row(friends, 0), R.id.user_list_item_nick));

        relogin("hana", "hana123");
        ProfileActivity b = openProfile(1);
        // The removal holds for hana too: sakura's profile shows her the plain friends label.
        assertEquals(string(R.string.button_profile_friends), text(b, R.id.user_friends_btn));
    }

    @Test
    public void friendLongPressIsConsumedAndTwoQuickRemovalsRemoveBoth() throws Exception {
        login("sakura", "sakura123");
        ProfileActivity a = openProfile(1);
        final ListView friends = tabList(a, 1, R.id.id_of_friends_list);
        waitFor(() -> friends.getChildCount() == 2);
        // consumed, so the release does not also open the profile
        assertTrue(friends.getChildAt(0).performLongClick());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // the second removal is picked before the first reply arrives
        friends.getChildAt(1).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Both removals take effect, so the count reaches 0, not 1; the latest toast names hana,
        // the second friend removed.
        waitFor(() -> friends.getAdapter().getCount() == 0);
        assertEquals("hana odebrán z přátel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuItemCollapsesAndExpandsTheHeader() throws Exception {
        login("sakura", "sakura123");
        ProfileActivity a = openProfile(1);
        View header = a.findViewById(R.id.profile_header);
        // The laid-out height before collapsing is kept to check that expanding restores it
        // exactly.
        int height = header.getHeight();
        assertTrue(height > 0);
        Toolbar toolbar = a.findViewById(R.id.toolbar);
        MenuItem item = toolbar.getMenu().findItem(R.id.action_profile_header);

        // Runs the menu action as if tapped; 500 ms of main-looper time lets the collapse finish
        // before the height is read.
        toolbar.getMenu().performIdentifierAction(R.id.action_profile_header, 0);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, header.getHeight());
        // While collapsed, the menu item shows ic_more; after expanding, it shows ic_less.
        assertEquals(R.drawable.ic_more, shadowOf(item.getIcon()).getCreatedFromResId());

        toolbar.getMenu().performIdentifierAction(R.id.action_profile_header, 0);
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(height, header.getHeight());
        assertEquals(R.drawable.ic_less, shadowOf(item.getIcon()).getCreatedFromResId());
    }

    @Test
    public void wallFromTheDrawerPagesAndOpensEntries() throws Exception {
        login("sakura", "sakura123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapDrawer(main, R.id.nav_wall);
        // The intent that the drawer tap started is used to build WallActivity, so the wall gets
        // the same extras.
        Intent in = shadowOf(main).getNextStartedActivity();
        final WallActivity wall = Robolectric.buildActivity(WallActivity.class, in).setup().get();
        final ListView lv = wall.findViewById(R.id.id_of_wall_list).findViewById(R.id.list);
        waitFor(() -> lv.getAdapter() != null);
        assertEquals(10, lv.getAdapter().getCount());
        // newest first: sakura listed Yoru no Kagami a day ago
        View first = row(lv, 0);
        assertTrue(text(first, R.id.wall_title).startsWith("sakura zařadila anime Yoru no Kagami"));

        // scrolling to the end loads the next page, below the last wId
        lv.setSelection(9);
        // Reaching the end adds a full page of 10 entries: 10 becomes 20.
        waitFor(() -> lv.getAdapter().getCount() == 20);
        ListAdapter ad = lv.getAdapter();
        // wId strictly decreases over all 20 entries, including the pair across the page boundary,
        // so the second page neither repeats nor overlaps the first.
        for (int i = 1; i < ad.getCount(); i++)
            assertTrue(((com.galvevia.lists.Wall) ad.getItem(i - 1)).wId > ((com.galvevia.lists.Wall) ad.getItem(i)).wId);

        // The title container starts AnimeActivity with this entry's anime id, 7.
        first.findViewById(R.id.wall_title_container).performClick();
        Intent anime = shadowOf(wall).getNextStartedActivity();
        assertEquals(AnimeActivity.class.getName(), anime.getComponent().getClassName());
        assertEquals(7, anime.getIntExtra("ANIME_ID", 0));
        // The avatar container starts a profile with the entry author's id, 1.
        first.findViewById(R.id.wall_list_item_avatar_container).performClick();
        assertEquals(1, shadowOf(wall).getNextStartedActivity().getIntExtra("USER_ID", 0));
        // Finds the first entry with wallItemType 11, checks that its wall_info click starts
        // CharacterActivity with the entry's id as CHARACTER_ID, and returns; if no such entry is
        // among the 20 loaded, the test fails below.
        for (int i = 0; i < ad.getCount(); i++) {
            com.galvevia.lists.Wall w = (com.galvevia.lists.Wall) ad.getItem(i);
            if (w.wallItemType == 11) {
                row(lv, i).findViewById(R.id.wall_info).performClick();
                Intent ch = shadowOf(wall).getNextStartedActivity();
                assertEquals(CharacterActivity.class.getName(), ch.getComponent().getClassName());
                assertEquals(w.id, ch.getIntExtra("CHARACTER_ID", 0));
                return;
            }
        }
        throw new AssertionError("no character entry on the wall");
    }
}
