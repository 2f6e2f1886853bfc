/*
 * Robolectric tests for the animelist and characterlist tabs of ListsActivity, each opened from
 * the home screen drawer. They cover offset paging, filter dialogs stored in preferences, and
 * removal by long press. Several tests swap the AsyncTask executor for a list, so background work
 * runs only when runQueued drains it. A filter or a removal can then be placed between a page
 * request and its answer. Those tests check that a page which was requested before the filter
 * changed is dropped, and that a row removed before the next page loads does not make a later row
 * go missing.
 */
package com.galvevia;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ListsTest extends AppTestBase {

    /** Picks the drawer item on the home screen, as the logged-in user, and opens the ListsActivity it starts. */
    private ListsActivity openFromDrawer(int navItem) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapDrawer(main, navItem);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The drawer must have started ListsActivity before its intent is replayed into a new
        // controller.
        assertEquals(ListsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ListsActivity.class, intent).setup().get();
    }

    /** The list of one tab (0 animelist, 1 characterlist). */
    private ListView list(ListsActivity activity, int index) {
        // Each tab page has its own list with the same id, so the lookup is scoped to the tab.
        return (ListView) tab(activity, index).findViewById(R.id.list);
    }

    /** Long-presses a row as the list shows it and picks the one action of the dialog that opens. */
    private void longPressAndPickAction(ListView list, int position) {
        // getChildAt counts from the first row on screen, so the adapter position is shifted by
        // getFirstVisiblePosition; a row that is scrolled off screen would return null.
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        // The long-press dialog's first item is taken as the removal action.
        latestDialog().getListView().performItemClick(null, 0, 0);
    }

    /** Opens the characterlist's filter, toggles the given rows and confirms. */
    private void filterCharacterlist(ListsActivity activity, int... rows) throws Exception {
        // The characterlist has its own filter button on tab 1.
        tab(activity, 1).findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        // The rows take their checked state when the dialog lays them out.
        waitFor(() -> dialog.getListView().getChildCount() == 6);
        // Each listed position toggles that dialog row, so passing a row twice would cancel
        // itself.
        for (int row : rows) dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Whether the tab shows that its next page is loading. */
    private static boolean nextPageLoads(ListsActivity activity, int index) {
        // The loading footer is visible only while a next page is requested and not yet answered.
        return tab(activity, index).findViewById(R.id.dynamic_loading).getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the tab with background work run only when the test runs it, and returns once its first
     * page shows and the next one is asked for but not answered.
     */
    private ListsActivity openWhileTheNextPageLoads(int navItem, int index, List<Runnable> queued) throws Exception {
        // With this executor every AsyncTask is added to the list instead of run; nothing in the
        // background moves until runQueued runs it.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ListsActivity activity = openFromDrawer(navItem);
        // At most 20 rounds are run, so if a next page is never asked for the loop ends rather
        // than hangs and the caller's assertions fail instead.
        for (int i = 0; i < 20 && !nextPageLoads(activity, index); i++) runQueued(queued);
        return activity;
    }

    @Test
    public void animelistPagesThroughTheListAndFiltersByStateAndType() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_animelist);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ListView list = list(activity, 0);
        // The stand-in sends two rows a page: all five come in by offset paging, in order.
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 5);
        // The five names arrive in the order the server returns them.
        assertEquals("[Ginga Ressha 2, Hoshi no Kakera, Neko Cafe Nichijou, Tetsu no Kyojin, Yoru no Kagami]",
                texts(list, R.id.anime_list_item_name).toString());

        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Rozkoukáno", ((TextView) dialog.findViewById(R.id.t2)).getText().toString());
        // Rows l2 and l8 are toggled off; l2 is the state whose label t2 showed, and the unchecked
        // ch8 confirms the second toggle took.
        dialog.findViewById(R.id.l2).performClick();
        dialog.findViewById(R.id.l8).performClick();
        assertFalse(((CheckBox) dialog.findViewById(R.id.ch8)).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the two matching anime remain after the filtered reload.
        waitFor(() -> texts(list, R.id.anime_list_item_name).toString().equals("[Ginga Ressha 2, Hoshi no Kakera]"));
        // Unchecked filters are stored as 0 under their keys, while an untouched filter keeps 1,
        // so the defaults passed are the opposite values to catch a missing write.
        assertEquals(0, prefs().getInt("falRozkoukano", 1));
        assertEquals(0, prefs().getInt("falOVA", 1));
        assertEquals(1, prefs().getInt("falFilm", 0));
    }

    @Test
    public void animelistFilterConfirmedWhileTheNextPageLoadsDropsThatPage() throws Exception {
        login("sakura", "sakura123");
        List<Runnable> queued = new ArrayList<>();
        ListsActivity activity = openWhileTheNextPageLoads(R.id.nav_animelist, 0, queued);
        ListView list = list(activity, 0);
        tab(activity, 0).findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        dialog.findViewById(R.id.l2).performClick();
        dialog.findViewById(R.id.l8).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Twenty rounds drain both the pending page and the filtered reload; the stale page must
        // not add rows to the filtered list.
        for (int i = 0; i < 20; i++) runQueued(queued);
        assertEquals("[Ginga Ressha 2, Hoshi no Kakera]", texts(list, R.id.anime_list_item_name).toString());
    }

    @Test
    public void animelistLongPressRemovesTheAnime() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_animelist);
        ListView list = list(activity, 0);
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 5);
        // Row 1 is the second of the five rows shown; the toast confirms the removal by name.
        longPressAndPickAction(list, 1);
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 4);
        assertEquals("Anime Hoshi no Kakera bylo odebráno z animelistu", ShadowToast.getTextOfLatestToast());

        // A new activity loads from the server, so the four rows there prove the removal was
        // stored and not only hidden.
        ListsActivity again = openFromDrawer(R.id.nav_animelist);
        ListView reloaded = list(again, 0);
        waitFor(() -> texts(reloaded, R.id.anime_list_item_name).size() == 4);
        assertEquals("[Ginga Ressha 2, Neko Cafe Nichijou, Tetsu no Kyojin, Yoru no Kagami]",
                texts(reloaded, R.id.anime_list_item_name).toString());
    }

    @Test
    public void animelistLongPressOpensOnlyTheDialogAndTwoQuickRemovalsDropTheirOwnRows() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_animelist);
        ListView list = list(activity, 0);
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 5);
        // consumed, so the release does not also open the row's screen
        assertTrue(list.getChildAt(1).performLongClick());
        latestDialog().getListView().performItemClick(null, 0, 0);
        // the second removal is picked before the first reply arrives
        longPressAndPickAction(list, 2);
        // Both removals drop their own rows, the second and third of the original five, even
        // though the second was picked while positions still reflected all five rows.
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 3);
        assertEquals("[Ginga Ressha 2, Tetsu no Kyojin, Yoru no Kagami]", texts(list, R.id.anime_list_item_name).toString());
    }

    @Test
    public void characterlistPagesThroughTheListAndFiltersByStateAndSex() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ListView list = list(activity, 1);
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 3);
        assertEquals("[Aoi Tsukishima, Mei, Riku Hayase]", texts(list, R.id.character_list_item_name).toString());

        // Dialog rows 1 and 4 are unchecked, leaving only the first character.
        filterCharacterlist(activity, 1, 4);
        waitFor(() -> texts(list, R.id.character_list_item_name).toString().equals("[Aoi Tsukishima]"));
        // Unchecked filters are stored as 0, and the untouched one keeps 1.
        assertEquals(0, prefs().getInt("fclLibisemi", 1));
        assertEquals(0, prefs().getInt("fclMuz", 1));
        assertEquals(1, prefs().getInt("fclZena", 0));
    }

    @Test
    public void characterlistFilterConfirmedWhileTheNextPageLoadsDropsThatPage() throws Exception {
        login("sakura", "sakura123");
        List<Runnable> queued = new ArrayList<>();
        ListsActivity activity = openWhileTheNextPageLoads(R.id.nav_characterlist, 1, queued);
        ListView list = list(activity, 1);
        filterCharacterlist(activity, 1, 4);
        for (int i = 0; i < 20; i++) runQueued(queued);
        // After the queue drains, only the filtered row remains; the page that was in flight adds
        // nothing.
        assertEquals("[Aoi Tsukishima]", texts(list, R.id.character_list_item_name).toString());
    }

    @Test
    public void characterlistHidesTheEmptyTextWhenAFilterFindsRowsAgain() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        ListView list = list(activity, 1);
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 3);
        View empty = tab(activity, 1).findViewById(R.id.empty_list);
        // Turning off rows 4 and 5 matches no character, so the empty text shows.
        filterCharacterlist(activity, 4, 5);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        filterCharacterlist(activity, 5);
        waitFor(() -> texts(list, R.id.character_list_item_name).toString().equals("[Aoi Tsukishima, Mei]"));
        // Once a later filter finds rows again, the empty text must hide.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void characterlistRemovalBeforeTheNextPageSkipsNoRow() throws Exception {
        login("sakura", "sakura123");
        // background work runs only when the test runs it, so the removal can go before the next page
        List<Runnable> queued = new ArrayList<>();
        ListsActivity activity = openWhileTheNextPageLoads(R.id.nav_characterlist, 1, queued);
        ListView list = list(activity, 1);
        // The first page holds two of the three characters.
        assertEquals("[Aoi Tsukishima, Mei]", texts(list, R.id.character_list_item_name).toString());
        longPressAndPickAction(list, 0);
        // The last queued task is the removal; it runs and its result is delivered on the main
        // looper before the page request. With two rows shown and one removed, a next page taken
        // at offset 2 would skip the third character, so the final list must still include it.
        queued.remove(queued.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 20; i++) runQueued(queued);
        assertEquals("[Mei, Riku Hayase]", texts(list, R.id.character_list_item_name).toString());
    }

    @Test
    public void characterlistLongPressOpensOnlyTheDialogAndTwoQuickRemovalsDropTheirOwnRows() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        ListView list = list(activity, 1);
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 3);
        // consumed, so the release does not also open the row's screen
        assertTrue(list.getChildAt(0).performLongClick());
        latestDialog().getListView().performItemClick(null, 0, 0);
        // the second removal is picked before the first reply arrives
        longPressAndPickAction(list, 1);
        // Removing rows 0 and 1 in quick succession leaves only the third character.
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 1);
        assertEquals("[Riku Hayase]", texts(list, R.id.character_list_item_name).toString());
    }

    @Test
    public void characterlistLongPressRemovesTheCharacter() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        ListView list = list(activity, 1);
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 3);
        longPressAndPickAction(list, 1);
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 2);
        // The toast names the removed character.
        assertEquals("Postava Mei byla odebrána z characterlistu", ShadowToast.getTextOfLatestToast());

        // A fresh activity reloads from the server, confirming the removal persisted.
        ListsActivity again = openFromDrawer(R.id.nav_characterlist);
        ListView reloaded = list(again, 1);
        waitFor(() -> texts(reloaded, R.id.character_list_item_name).size() == 2);
        assertEquals("[Aoi Tsukishima, Riku Hayase]", texts(reloaded, R.id.character_list_item_name).toString());
    }
}
