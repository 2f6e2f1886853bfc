package com.galvevia;

import android.app.Activity;
import android.content.Context;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

import stubserver.Server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app in Robolectric against the stand-in backend of stubs/server, on R.string.url. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static Server server;

    @BeforeClass
    public static void startServer() {
        if (server == null) server = Server.start(8686);
    }

    /** The MainActivity instances the test created. */
    private final List<MainActivity> homes = new ArrayList<>();

    @Before
    public void resetServer() {
        server.reset();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) { if (a instanceof MainActivity) homes.add((MainActivity) a); }
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) {}
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) {}
        });
    }

    /**
     * MainActivity's news slider ticks on a java.util.Timer that only onDestroy cancels, and the
     * tests leave their activities undestroyed; its ticks would reach the main looper while
     * Robolectric sets up the next test.
     */
    @After
    public void stopSliderTimers() throws Exception {
        Field timer = MainActivity.class.getDeclaredField("swipeTimer");
        timer.setAccessible(true);
        for (MainActivity home : homes)
            if (timer.get(home) != null) ((Timer) timer.get(home)).cancel();
    }

    /**
     * AsyncTasks run on real threads; one still running when a test ends would post its result to the
     * main looper while Robolectric sets up the next test. Each test ends once they are done.
     */
    @After
    public void letBackgroundWorkEnd() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 400 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++) Thread.sleep(25);
    }

    protected Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Logs in through LoginActivity's form, as a user would, and waits until the login is stored. */
    protected void login(String nick, String password) throws Exception {
        submitLogin(nick, password);
        waitFor(() -> prefs().getInt("uid", 0) != 0);
    }

    /** Fills in LoginActivity's form and taps its login button. */
    protected LoginActivity submitLogin(String nick, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_nick)).setText(nick);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.log_in_button).performClick();
        return activity;
    }

    /** The app's private preferences, where the login is kept. */
    protected android.content.SharedPreferences prefs() {
        return context().getSharedPreferences("com.galvevia", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while the app's requests run in the background. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(25);
        }
        assertTrue("condition not met in time", condition.call());
    }

    /** Runs the background work queued so far, then what it posts to the main thread. */
    protected static void runQueued(List<Runnable> queued) {
        List<Runnable> now = new ArrayList<>(queued);
        queued.clear();
        for (Runnable work : now) work.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs out by clearing the stored login, then logs in as another user. */
    protected void relogin(String nick, String password) throws Exception {
        prefs().edit().clear().commit();
        login(nick, password);
    }

    /** Taps an item of the activity's navigation drawer. */
    protected void tapDrawer(BasicMain activity, int item) {
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().performIdentifierAction(item, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GPS fix at the given point, taken now. */
    protected static Location fix(double lat, double lon) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setTime(System.currentTimeMillis());
        return loc;
    }

    /** The device reports a new GPS fix. */
    protected void moveTo(double lat, double lon) {
        shadowOf(context().getSystemService(LocationManager.class)).simulateLocation(fix(lat, lon));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected interface Step { void run() throws Exception; }

    /** Runs the step while the backend is unreachable, as on a lost connection, then starts it again from its seed. */
    protected static void whileServerDown(Step step) throws Exception {
        server.stop();
        try { step.run(); } finally { server = Server.start(8686); }
    }

    protected String string(int id) {
        return context().getString(id);
    }

    protected int color(int id) {
        return context().getResources().getColor(id);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static Button button(Activity activity, int id) {
        return (Button) activity.findViewById(id);
    }

    /** The view of the tab at index, as the ViewPager holds it. */
    protected static View tab(Activity activity, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    /** The view of the tab at index, once its loading view is gone. */
    protected View loadedTab(Activity activity, int index) throws Exception {
        View tab = tab(activity, index);
        waitFor(() -> tab.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        return tab;
    }

    /** Selects a tab as the user taps it, and waits until its loading view is gone. */
    protected View selectTab(Activity activity, int index) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        return loadedTab(activity, index);
    }

    /** The list of an included list layout. */
    protected static ListView list(View root, int includeId) {
        return (ListView) root.findViewById(includeId).findViewById(R.id.list);
    }

    /** The rows of a list as its adapter draws them. */
    protected static List<View> rows(ListView list) {
        List<View> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) out.add(adapter.getView(i, null, list));
        return out;
    }

    /** The text of one view id in every row of a list, as its adapter draws them. */
    protected static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.add(text(row, id));
        return out;
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static String titleOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
