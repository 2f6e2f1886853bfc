package com.galvevia;

import android.content.Intent;
import android.os.AsyncTask;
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

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubserver.Server;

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
        assertEquals(ListsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ListsActivity.class, intent).setup().get();
    }

    /** The list of one tab (0 animelist, 1 characterlist). */
    private ListView list(ListsActivity activity, int index) {
        return (ListView) tab(activity, index).findViewById(R.id.list);
    }

    /** Long-presses a row as the list shows it and picks the one action of the dialog that opens. */
    private void longPressAndPickAction(ListView list, int position) {
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        latestDialog().getListView().performItemClick(null, 0, 0);
    }

    /** Opens the characterlist's filter, toggles the given rows and confirms. */
    private void filterCharacterlist(ListsActivity activity, int... rows) throws Exception {
        tab(activity, 1).findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        // The rows take their checked state when the dialog lays them out.
        waitFor(() -> dialog.getListView().getChildCount() == 6);
        for (int row : rows) dialog.getListView().performItemClick(null, row, row);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The stand-in answers every request under its state's lock: while held, requests wait. */
    private static Object serverLock() throws Exception {
        Field state = Server.class.getDeclaredField("state");
        state.setAccessible(true);
        return state.get(server);
    }

    /** Whether a request waits at the stand-in for the lock this thread holds. */
    private static boolean requestWaits() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        for (ThreadInfo t : threads.getThreadInfo(threads.getAllThreadIds()))
            if (t != null && t.getLockOwnerId() == Thread.currentThread().getId()) return true;
        return false;
    }

    /** Whether the tab shows that its next page is loading. */
    private static boolean nextPageLoads(ListsActivity activity, int index) {
        return tab(activity, index).findViewById(R.id.dynamic_loading).getVisibility() == View.VISIBLE;
    }

    /** Waits until both tabs have loaded every page. */
    private void waitUntilBothListsLoaded(ListsActivity activity) throws Exception {
        waitFor(() -> texts(list(activity, 0), R.id.anime_list_item_name).size() == 5
                && texts(list(activity, 1), R.id.character_list_item_name).size() == 3
                && !nextPageLoads(activity, 0) && !nextPageLoads(activity, 1));
    }

    /**
     * With the stand-in's lock held, confirms the tab's filter unchanged, so that its list loads again
     * from the first page, and returns once that page shows and the request for the next one waits.
     */
    private void reloadUntilTheNextPageWaits(ListsActivity activity, int index, Object lock) throws Exception {
        if (index == 0) {
            tab(activity, 0).findViewById(R.id.fab).performClick();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            filterCharacterlist(activity);
        }
        waitFor(() -> requestWaits());
        // The main looper does not run here, so the answered first page is not shown yet.
        CountDownLatch answered = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(answered::countDown);
        for (int i = 0; i < 400 && answered.getCount() > 0; i++) lock.wait(25);
        waitFor(() -> nextPageLoads(activity, index) && requestWaits());
    }

    @Test
    public void animelistPagesThroughTheListAndFiltersByStateAndType() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_animelist);
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        ListView list = list(activity, 0);
        // The stand-in sends two rows a page: all five come in by offset paging, in order.
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 5);
        assertEquals("[Ginga Ressha 2, Hoshi no Kakera, Neko Cafe Nichijou, Tetsu no Kyojin, Yoru no Kagami]",
                texts(list, R.id.anime_list_item_name).toString());

        activity.findViewById(R.id.fab).performClick();
        AlertDialog dialog = latestDialog();
        assertEquals("Rozkoukáno", ((TextView) dialog.findViewById(R.id.t2)).getText().toString());
        dialog.findViewById(R.id.l2).performClick();
        dialog.findViewById(R.id.l8).performClick();
        assertFalse(((CheckBox) dialog.findViewById(R.id.ch8)).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(list, R.id.anime_list_item_name).toString().equals("[Ginga Ressha 2, Hoshi no Kakera]"));
        assertEquals(0, prefs().getInt("falRozkoukano", 1));
        assertEquals(0, prefs().getInt("falOVA", 1));
        assertEquals(1, prefs().getInt("falFilm", 0));
    }

    @Test
    public void animelistFilterConfirmedWhileTheNextPageLoadsDropsThatPage() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_animelist);
        ListView list = list(activity, 0);
        waitUntilBothListsLoaded(activity);
        Object lock = serverLock();
        synchronized (lock) {
            reloadUntilTheNextPageWaits(activity, 0, lock);
            tab(activity, 0).findViewById(R.id.fab).performClick();
            AlertDialog dialog = latestDialog();
            dialog.findViewById(R.id.l2).performClick();
            dialog.findViewById(R.id.l8).performClick();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> texts(list, R.id.anime_list_item_name).toString().equals("[Ginga Ressha 2, Hoshi no Kakera]")
                && !nextPageLoads(activity, 0));
    }

    @Test
    public void animelistLongPressRemovesTheAnime() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_animelist);
        ListView list = list(activity, 0);
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 5);
        longPressAndPickAction(list, 1);
        waitFor(() -> texts(list, R.id.anime_list_item_name).size() == 4);
        assertEquals("Anime Hoshi no Kakera bylo odebráno z animelistu", ShadowToast.getTextOfLatestToast());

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

        filterCharacterlist(activity, 1, 4);
        waitFor(() -> texts(list, R.id.character_list_item_name).toString().equals("[Aoi Tsukishima]"));
        assertEquals(0, prefs().getInt("fclLibisemi", 1));
        assertEquals(0, prefs().getInt("fclMuz", 1));
        assertEquals(1, prefs().getInt("fclZena", 0));
    }

    @Test
    public void characterlistFilterConfirmedWhileTheNextPageLoadsDropsThatPage() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        ListView list = list(activity, 1);
        waitUntilBothListsLoaded(activity);
        Object lock = serverLock();
        synchronized (lock) {
            reloadUntilTheNextPageWaits(activity, 1, lock);
            filterCharacterlist(activity, 1, 4);
            shadowOf(Looper.getMainLooper()).idle();
        }
        waitFor(() -> texts(list, R.id.character_list_item_name).toString().equals("[Aoi Tsukishima]")
                && !nextPageLoads(activity, 1));
    }

    @Test
    public void characterlistHidesTheEmptyTextWhenAFilterFindsRowsAgain() throws Exception {
        login("sakura", "sakura123");
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        ListView list = list(activity, 1);
        waitFor(() -> texts(list, R.id.character_list_item_name).size() == 3);
        View empty = tab(activity, 1).findViewById(R.id.empty_list);
        filterCharacterlist(activity, 4, 5);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        filterCharacterlist(activity, 5);
        waitFor(() -> texts(list, R.id.character_list_item_name).toString().equals("[Aoi Tsukishima, Mei]"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void characterlistRemovalBeforeTheNextPageSkipsNoRow() throws Exception {
        login("sakura", "sakura123");
        // background work runs only when the test runs it, so the removal can go before the next page
        List<Runnable> queued = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ListsActivity activity = openFromDrawer(R.id.nav_characterlist);
        ListView list = list(activity, 1);
        for (int i = 0; i < 20 && texts(list, R.id.character_list_item_name).size() < 2; i++) runQueued(queued);
        assertEquals("[Aoi Tsukishima, Mei]", texts(list, R.id.character_list_item_name).toString());
        longPressAndPickAction(list, 0);
        queued.remove(queued.size() - 1).run();
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 20; i++) runQueued(queued);
        assertEquals("[Mei, Riku Hayase]", texts(list, R.id.character_list_item_name).toString());
    }

    /** Runs the background work queued so far, then what it posts to the main thread. */
    private static void runQueued(List<Runnable> queued) {
        List<Runnable> now = new ArrayList<>(queued);
        queued.clear();
        for (Runnable work : now) work.run();
        shadowOf(Looper.getMainLooper()).idle();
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
        assertEquals("Postava Mei byla odebrána z characterlistu", ShadowToast.getTextOfLatestToast());

        ListsActivity again = openFromDrawer(R.id.nav_characterlist);
        ListView reloaded = list(again, 1);
        waitFor(() -> texts(reloaded, R.id.character_list_item_name).size() == 2);
        assertEquals("[Aoi Tsukishima, Riku Hayase]", texts(reloaded, R.id.character_list_item_name).toString());
    }
}
