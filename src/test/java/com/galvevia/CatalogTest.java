package com.galvevia;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Browse, recommendation and search screens. */
public class CatalogTest extends AppTestBase {

    /** Opens browse as the drawer item nav_browse does (no extras), and waits for the first page. */
    private BrowseAnimeActivity openBrowse() throws Exception {
        BrowseAnimeActivity activity = Robolectric.buildActivity(BrowseAnimeActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        return activity;
    }

    private static ListView browseList(Activity activity) {
        return (ListView) activity.findViewById(R.id.id_of_list).findViewById(R.id.list);
    }

    /** Lays the list out on a tall screen, so its last row is visible as after scrolling down. */
    private static void scrollToEnd(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20000);
    }

    /** The view of the tab at index, as the ViewPager holds it, once its loading view is gone. */
    private View tab(Activity activity, int index) throws Exception {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        View tab = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
        waitFor(() -> tab.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        return tab;
    }

    private static List<String> names(ListView list, int id) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            out.add(((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString());
        return out;
    }

    private static List<String> animeNames(View tab, int includeId) {
        return names((ListView) tab.findViewById(includeId).findViewById(R.id.list), R.id.anime_list_item_name);
    }

    private static int emptyText(View tab, int includeId) {
        return tab.findViewById(includeId).findViewById(R.id.empty_list).getVisibility();
    }

    @Test
    public void browseLoadsPagesUntilAnEmptyPage() throws Exception {
        BrowseAnimeActivity activity = openBrowse();
        ListView list = browseList(activity);
        // the screen shows every row of a page, so the next pages load at once, the last one empty
        waitFor(() -> list.getAdapter().getCount() == 8);
        View more = activity.findViewById(R.id.dynamic_loading);
        scrollToEnd(list);
        waitFor(() -> more.getVisibility() == View.GONE);
        assertEquals("[Ginga Ressha 2, Hoshi no Kakera, Hoshi no Kakera: Gekijouban, Kaze no Tegami, Mahou Shoujo Rin,"
                + " Neko Cafe Nichijou, Tetsu no Kyojin, Yoru no Kagami]", names(list, R.id.anime_list_item_name).toString());

        scrollToEnd(list);
        assertEquals(View.GONE, more.getVisibility());
    }

    @Test
    public void genreFilterIsSavedAndReloadsFromTheStart() throws Exception {
        BrowseAnimeActivity activity = openBrowse();
        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.l4).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ListView list = browseList(activity);
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 2);
        assertEquals("[Mahou Shoujo Rin, Neko Cafe Nichijou]", names(list, R.id.anime_list_item_name).toString());
        assertEquals(1, prefs().getInt("browKomedie", 0));

        assertEquals("[Mahou Shoujo Rin, Neko Cafe Nichijou]",
                names(browseList(openBrowse()), R.id.anime_list_item_name).toString());
    }

    @Test
    public void longPressRemovesTheAnimeFromTheAnimelist() throws Exception {
        login("sakura", "sakura123");
        ListView list = browseList(openBrowse());
        waitFor(() -> list.getChildCount() > 1);
        View row = list.getChildAt(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.anime_list_item_animelist_state).getVisibility());
        row.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        waitFor(() -> "Anime Hoshi no Kakera bylo odebráno z animelistu".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Hoshi no Kakera: Gekijouban", names(list, R.id.anime_list_item_name).get(1));

        ListView again = browseList(openBrowse());
        assertEquals(View.GONE, again.getAdapter().getView(1, null, again)
                .findViewById(R.id.anime_list_item_animelist_state).getVisibility());
    }

    @Test
    public void recommendationTabsShowRecommendedAiringAndThisYearsAnime() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("prefAnimeLastId", "1").commit();
        login("sakura", "sakura123");
        Intent intent = new Intent(context(), RecommendationActivity.class);
        intent.putExtra("TAB_POSITION", 1);
        RecommendationActivity activity = Robolectric.buildActivity(RecommendationActivity.class, intent).setup().get();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());

        assertEquals("[Hoshi no Kakera: Gekijouban, Mahou Shoujo Rin, Kaze no Tegami]",
                animeNames(tab(activity, 0), R.id.id_of_anime_recommendation_user).toString());
        assertEquals("[Tetsu no Kyojin, Neko Cafe Nichijou, Ginga Ressha 2, Hoshi no Kakera: Gekijouban]",
                animeNames(tab(activity, 1), R.id.id_of_anime_this_year_list).toString());
        assertEquals("[Neko Cafe Nichijou, Mahou Shoujo Rin]",
                animeNames(tab(activity, 2), R.id.id_of_anime_this_year_list).toString());
    }

    @Test
    public void recommendationWorksLoggedOut() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString("prefAnimeLastId", "1").commit();
        RecommendationActivity activity = Robolectric.buildActivity(RecommendationActivity.class).setup().get();
        List<String> names = animeNames(tab(activity, 0), R.id.id_of_anime_recommendation_user);
        assertEquals("[Hoshi no Kakera: Gekijouban, Mahou Shoujo Rin, Tetsu no Kyojin]", names.subList(0, 3).toString());
    }

    /** Submits a query in the toolbar search box of the home screen and opens what it starts. */
    private SearchActivity search(String query) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((SearchView) main.findViewById(R.id.mySearchView)).setQuery(query, true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    @Test
    public void toolbarSearchFindsAnimeUsersAuthorsAndCharacters() throws Exception {
        SearchActivity activity = search("ha");
        assertEquals("[Ginga Ressha 2]", animeNames(tab(activity, 0), R.id.id_of_anime_search_list).toString());
        assertEquals("[hana]", names((ListView) tab(activity, 1).findViewById(R.id.id_of_user_search_list)
                .findViewById(R.id.list), R.id.user_list_item_nick).toString());
        assertEquals("[Ishida Haruki]", names((ListView) tab(activity, 2).findViewById(R.id.id_of_author_search_list)
                .findViewById(R.id.list), R.id.author_list_item_name).toString());
        assertEquals("[Riku Hayase]", names((ListView) tab(activity, 3).findViewById(R.id.id_of_character_search_list)
                .findViewById(R.id.list), R.id.character_list_item_name).toString());
    }

    @Test
    public void searchWithoutMatchShowsTheEmptyText() throws Exception {
        SearchActivity activity = search("zzz");
        assertEquals(View.VISIBLE, emptyText(tab(activity, 0), R.id.id_of_anime_search_list));
        assertEquals(View.VISIBLE, emptyText(tab(activity, 1), R.id.id_of_user_search_list));
        assertEquals(View.VISIBLE, emptyText(tab(activity, 2), R.id.id_of_author_search_list));
        assertEquals(View.VISIBLE, emptyText(tab(activity, 3), R.id.id_of_character_search_list));
    }
}
