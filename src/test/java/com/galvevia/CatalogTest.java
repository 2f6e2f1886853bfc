/*
 * Drives the browse, recommendation and search screens in Robolectric against the backend started
 * by AppTestBase, and checks what their lists show. Most tests build an activity, then poll with
 * waitFor until a loading view is gone or an adapter holds the expected row count, because the
 * app's requests finish on background threads. Further pages are triggered by laying a list out on
 * a tall screen with scrollToEnd, so every row counts as visible. One test swaps the AsyncTask
 * executor for a plain list and steps the queued work by hand with runQueued, so a page request
 * stays unanswered while the genre filter is confirmed.
 */
package com.galvevia;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Browse, recommendation and search screens. */
public class CatalogTest extends AppTestBase {

    /** Opens browse as the drawer item nav_browse does (no extras), and waits for the first page. */
    private BrowseAnimeActivity openBrowse() throws Exception {
        // setup() runs create, start and resume, so the first page request is already under way
        // when the wait below starts polling.
        BrowseAnimeActivity activity = Robolectric.buildActivity(BrowseAnimeActivity.class).setup().get();
        // Only the first page is awaited here; callers wait for later pages themselves, through
        // the dynamic_loading view or the adapter count.
        waitFor(() -> activity.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        return activity;
    }

    /**
     * The list sits inside the layout included as id_of_list, so the lookup goes through that
     * include first, as list(...) in the base class does for a view.
     */
    private static ListView browseList(Activity activity) {
        return (ListView) activity.findViewById(R.id.id_of_list).findViewById(R.id.list);
    }

    /** Lays the list out on a tall screen, so its last row is visible as after scrolling down. */
    private static void scrollToEnd(ListView list) {
        // EXACTLY specs of 480 by 20000 px give the list room for every row of the adapter, for
        // example all 8 browse rows, so its end is on screen as after scrolling down.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        // Measuring alone attaches no rows; layout creates and places them, which is what makes
        // the last row visible.
        list.layout(0, 0, 480, 20000);
    }

    /**
     * Names of the anime rows of one included list, in adapter order.
     */
    private static List<String> animeNames(View tab, int includeId) {
        return texts(list(tab, includeId), R.id.anime_list_item_name);
    }

    /**
     * Visibility of the empty-list text inside an included list; the search tests expect VISIBLE
     * when a query matched nothing.
     */
    private static int emptyText(View tab, int includeId) {
        return tab.findViewById(includeId).findViewById(R.id.empty_list).getVisibility();
    }

    /**
     * Expects paging to stop after an empty page: once dynamic_loading is gone, a second scroll to
     * the end must not bring it back.
     */
    @Test
    public void browseLoadsPagesUntilAnEmptyPage() throws Exception {
        BrowseAnimeActivity activity = openBrowse();
        ListView list = browseList(activity);
        // the screen shows every row of a page, so the next pages load at once, the last one empty
        waitFor(() -> list.getAdapter().getCount() == 8);
        View more = activity.findViewById(R.id.dynamic_loading);
        scrollToEnd(list);
        // The indicator is hidden only once the last, empty page has answered.
        waitFor(() -> more.getVisibility() == View.GONE);
        assertEquals("[Ginga Ressha 2, Hoshi no Kakera, Hoshi no Kakera: Gekijouban, Kaze no Tegami, Mahou Shoujo Rin,"
                + " Neko Cafe Nichijou, Tetsu no Kyojin, Yoru no Kagami]", texts(list, R.id.anime_list_item_name).toString());

        // Scrolling again after the empty page must start no further request, so the indicator
        // stays GONE without any wait.
        scrollToEnd(list);
        assertEquals(View.GONE, more.getVisibility());
    }

    /**
     * Picks the genre option l4 in the filter dialog, then expects a filtered list of 2 rows, the
     * choice stored under browKomedie as 1, and a newly opened browse screen to apply the stored
     * filter.
     */
    @Test
    public void genreFilterIsSavedAndReloadsFromTheStart() throws Exception {
        BrowseAnimeActivity activity = openBrowse();
        // let the paging end first, so no page of the unfiltered list is still loading
        waitFor(() -> browseList(activity).getAdapter().getCount() == 8);
        scrollToEnd(browseList(activity));
        waitFor(() -> activity.findViewById(R.id.dynamic_loading).getVisibility() == View.GONE);
        // The fab opens the genre filter dialog; ShadowDialog hands back the dialog just shown.
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.l4).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = browseList(activity);
        // The list must be visible again and hold only the 2 filtered rows before its texts are
        // read.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals("[Mahou Shoujo Rin, Neko Cafe Nichijou]", texts(list, R.id.anime_list_item_name).toString());
        assertEquals(1, prefs().getInt("browKomedie", 0));

        // A fresh activity starts with the saved filter, so its first page already holds only the
        // filtered rows.
        assertEquals("[Mahou Shoujo Rin, Neko Cafe Nichijou]",
                texts(browseList(openBrowse()), R.id.anime_list_item_name).toString());
    }

    /**
     * A page request still unanswered when the filter changes must not add its unfiltered rows to
     * the filtered list.
     */
    @Test
    public void genreFilterConfirmedWhileTheNextPageLoadsDropsThatPage() throws Exception {
        // background work runs only when the test runs it, so the next page is still unanswered
        List<Runnable> queued = new ArrayList<>();
        // From here on each AsyncTask's background work lands in queued instead of running, until
        // runQueued runs it.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        BrowseAnimeActivity activity = Robolectric.buildActivity(BrowseAnimeActivity.class).setup().get();
        View more = activity.findViewById(R.id.dynamic_loading);
        // Steps queued work for at most 20 rounds until the paging indicator shows, so the next
        // page request is queued but has not run.
        for (int i = 0; i < 20 && more.getVisibility() != View.VISIBLE; i++) runQueued(queued);
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.l4).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs everything left, the stale page request included; 20 rounds cover work that queues
        // more work when it runs.
        for (int i = 0; i < 20; i++) runQueued(queued);
        // Only the two filtered titles remain, so the stale page added no rows.
        assertEquals("[Mahou Shoujo Rin, Neko Cafe Nichijou]", texts(browseList(activity), R.id.anime_list_item_name).toString());
    }

    /**
     * Needs a logged-in user whose animelist holds the anime of the second row.
     */
    @Test
    public void longPressRemovesTheAnimeFromTheAnimelist() throws Exception {
        login("sakura", "sakura123");
        ListView list = browseList(openBrowse());
        // Rows exist as child views only after layout; waiting for more than one child makes
        // getChildAt(1) usable.
        waitFor(() -> list.getChildCount() > 1);
        View row = list.getChildAt(1);
        // The state marker confirms the anime is on the user's animelist before the removal.
        assertEquals(View.VISIBLE, row.findViewById(R.id.anime_list_item_animelist_state).getVisibility());
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The toast is the sign that the removal request has finished.
        waitFor(() -> "Anime Hoshi no Kakera bylo odebráno z animelistu".equals(ShadowToast.getTextOfLatestToast()));
        // Row 1 now holds the next title, so the removed anime left the list on screen.
        assertEquals("Hoshi no Kakera: Gekijouban", texts(list, R.id.anime_list_item_name).get(1));

        // A fresh screen loads from the server again, so the hidden marker shows the removal was
        // stored and not only drawn.
        ListView again = browseList(openBrowse());
        assertEquals(View.GONE, again.getAdapter().getView(1, null, again)
                .findViewById(R.id.anime_list_item_animelist_state).getVisibility());
    }

    /**
     * prefAnimeLastId is stored in the default preferences before login and before the screen
     * starts, as the expected recommendation list assumes.
     */
    @Test
    public void recommendationTabsShowRecommendedAiringAndThisYearsAnime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("prefAnimeLastId", "1").commit();
        login("sakura", "sakura123");
        Intent intent = new Intent(context(), RecommendationActivity.class);
        // TAB_POSITION 1 must open the pager on its second tab, which the next assertion checks.
        intent.putExtra("TAB_POSITION", 1);
        RecommendationActivity activity = Robolectric.buildActivity(RecommendationActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        // Tabs 0 and 2 sit next to the open tab 1, so the ViewPager has created their fragments as
        // well and each can be awaited through its own loading view.
        assertEquals("[Hoshi no Kakera: Gekijouban, Mahou Shoujo Rin, Kaze no Tegami]",
                animeNames(loadedTab(activity, 0), R.id.id_of_anime_recommendation_user).toString());
        assertEquals("[Tetsu no Kyojin, Neko Cafe Nichijou, Ginga Ressha 2, Hoshi no Kakera: Gekijouban]",
                animeNames(loadedTab(activity, 1), R.id.id_of_anime_this_year_list).toString());
        assertEquals("[Neko Cafe Nichijou, Mahou Shoujo Rin]",
                animeNames(loadedTab(activity, 2), R.id.id_of_anime_this_year_list).toString());
    }

    /** Submits a query in the toolbar search box of the home screen and opens what it starts. */
    private SearchActivity search(String query) throws Exception {
        // Search starts from the home screen's toolbar; setQuery with submit true sends the query
        // as the keyboard's search key would.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SearchView) main.findViewById(R.id.mySearchView)).setQuery(query, true);
        // The home screen must start SearchActivity; that same intent, query included, is used to
        // build the search screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * The query ha must match exactly one item of each kind, on tabs 0 to 3 in order.
     */
    @Test
    public void toolbarSearchFindsAnimeUsersAuthorsAndCharacters() throws Exception {
        SearchActivity activity = search("ha");
        assertEquals("[Ginga Ressha 2]", animeNames(loadedTab(activity, 0), R.id.id_of_anime_search_list).toString());
        assertEquals("[hana]", texts(list(loadedTab(activity, 1), R.id.id_of_user_search_list),
                R.id.user_list_item_nick).toString());
        assertEquals("[Ishida Haruki]", texts(list(loadedTab(activity, 2), R.id.id_of_author_search_list),
                R.id.author_list_item_name).toString());
        assertEquals("[Riku Hayase]", texts(list(loadedTab(activity, 3), R.id.id_of_character_search_list),
                R.id.character_list_item_name).toString());
    }

    /**
     * A query that matches nothing must leave each of the four tabs showing its empty text.
     */
    @Test
    public void searchWithoutMatchShowsTheEmptyText() throws Exception {
        SearchActivity activity = search("zzz");
        assertEquals(View.VISIBLE, emptyText(loadedTab(activity, 0), R.id.id_of_anime_search_list));
        assertEquals(View.VISIBLE, emptyText(loadedTab(activity, 1), R.id.id_of_user_search_list));
        assertEquals(View.VISIBLE, emptyText(loadedTab(activity, 2), R.id.id_of_author_search_list));
        assertEquals(View.VISIBLE, emptyText(loadedTab(activity, 3), R.id.id_of_character_search_list));
    }
}
