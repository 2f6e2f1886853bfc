/*
 * Robolectric tests for the app shell around the home screen: login and logout, the home lists and
 * notifications, the navigation drawer, settings, the repeating status polls in the foreground and
 * in ServiceTask, and checkLogin. The user under test goes through the app's own screens, while
 * act signs in as another user over HttpRequest and posts one action, so that the next load or
 * poll sees changed data. Results are read back from two preference stores, prefs() for the login
 * and defaults() for the default shared preferences, and from the shadowed NotificationManager,
 * where the assertions show that ids 0, 1 and 2 hold the chat, searcher and nearby-friend
 * notifications. startedActivity consumes intents from the shadow's queue, so each started intent
 * can be checked only once.
 */
package com.galvevia;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.service.ServiceTask;
import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ShellTest extends AppTestBase {
    @Test
    public void startsLoggedOutWithDrawerToolbarAndSearch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(((SearchView) activity.findViewById(R.id.mySearchView)).getQueryHint());
        // uid 0 marks a logged-out state; the same 0 is passed as the default, so a missing key
        // reads the same way.
        assertEquals(0, prefs().getInt("uid", 0));
    }

    // ---- job 1: login

    @Test
    public void goodLoginStoresTheLoginAndOpensHomeWithTheNickInTheDrawer() throws Exception {
        LoginActivity login = submitLogin("kenji", "kenji123");
        // The login reply arrives asynchronously, so the stored uid is awaited before the other
        // fields are read.
        waitFor(() -> prefs().getInt("uid", 0) != 0);
        assertEquals(2, prefs().getInt("uid", 0));
        assertEquals("kenji", prefs().getString("nick", ""));
        // For this account the stored avatar value equals the nick.
        assertEquals("kenji", prefs().getString("avatar", ""));
        assertFalse(prefs().getString("token", "").isEmpty());

        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Login returns home with FLAG_ACTIVITY_CLEAR_TOP; a new home is then built from that
        // intent to inspect its drawer.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("kenji", text(header, R.id.menu_header_nick));
        // Logged in, the login item carries the log-out title; a logged-out home shows the log-in
        // title, as homeWithAStaleLoginStartsAgainLoggedOut checks.
        assertEquals("Odhlásit se", nav.getMenu().findItem(R.id.nav_login).getTitle().toString());
    }

    @Test
    public void loginFormShowsItsErrorsAndSignUpOpensRegistration() throws Exception {
        // An empty nick is reported before the password, and both messages are asserted right
        // after submitting, with no wait for a server reply.
        submitLogin("", "");
        assertEquals("Zadej svůj nick.", dialogMessage());
        submitLogin("sakura", "");
        assertEquals("Zadej své heslo.", dialogMessage());
        LoginActivity login = submitLogin("sakura", "wrong");
        // A wrong password is reported only after the server replies, hence the wait; no uid is
        // stored.
        waitFor(() -> "Špatný nick nebo heslo.".equals(dialogMessage()));
        assertEquals(0, prefs().getInt("uid", 0));

        login.findViewById(R.id.sign_up_button).performClick();
        Intent signUp = shadowOf(login).getNextStartedActivity();
        // Sign-up leaves the app through an ACTION_VIEW intent carrying the registration address
        // as its data.
        assertEquals(Intent.ACTION_VIEW, signUp.getAction());
        assertEquals(Uri.parse("https://registration.example/"), signUp.getData());
    }

    // ---- job 2: logout

    @Test
    public void logoutFromTheDrawerClearsLoginAndPreferences() throws Exception {
        login("sakura", "sakura123");
        // Map-related preferences are switched on first, so the logout must reset them.
        defaults().edit().putBoolean("prefSharePosition", true).putBoolean("prefFindFriendMode", true)
                .putString("prefFindFriendModeText", "anime").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the first poll has stored its counters and posted chat notification 0, so
        // logout has something to clear.
        waitFor(() -> defaults().getInt("prefChatNotification", 0) == 1 && notificationTitle(0) != null);
        // Before logout, two friends on the map and one friend searcher are counted.
        assertEquals(2, defaults().getInt("prefFriendsOnMap", 0));
        assertEquals(1, defaults().getInt("prefSearchingFriends", 0));

        tapDrawer(main, R.id.nav_login);

        // Passing -1 or null as defaults proves that logout writes 0 and "" into these keys rather
        // than leaving them unset.
        assertEquals(0, prefs().getInt("uid", -1));
        assertEquals("", prefs().getString("token", null));
        assertEquals("", prefs().getString("nick", null));
        assertEquals("", prefs().getString("avatar", null));
        assertFalse(defaults().getBoolean("prefSharePosition", true));
        assertFalse(defaults().getBoolean("prefFindFriendMode", true));
        assertEquals("", defaults().getString("prefFindFriendModeText", null));
        assertEquals(0, defaults().getInt("prefChatNotification", -1));
        assertEquals(0, defaults().getInt("prefFriendsOnMap", -1));
        assertEquals(0, defaults().getInt("prefSearchingFriends", -1));
        assertNull(notificationTitle(0));
        // Logout restarts home with FLAG_ACTIVITY_CLEAR_TOP.
        Intent home = startedActivity(main, MainActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    // ---- job 3: home

    @Test
    public void homeShowsListsSliderFriendsAndNotifications() throws Exception {
        login("sakura", "sakura123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        waitFor(() -> list(main, R.id.id_notification).getAdapter() != null);
        // onCreate and onResume both load the lists; the second task's constructor empties the
        // first one's results, so wait until a run has shown them.
        waitFor(() -> list(main, R.id.id_of_anime_recommended_list).getVisibility() == View.VISIBLE);

        // Each list is compared in adapter order.
        assertEquals(List.of("Kaze no Tegami", "Mahou Shoujo Rin", "Hoshi no Kakera: Gekijouban"),
                rows(main, R.id.id_of_anime_recommended_list, R.id.anime_list_item_name));
        assertEquals(List.of("Neko Cafe Nichijou", "Tetsu no Kyojin"),
                rows(main, R.id.id_of_anime_watching_list, R.id.anime_list_item_name));
        assertEquals(List.of("Tetsu no Kyojin", "Neko Cafe Nichijou", "Ginga Ressha 2", "Hoshi no Kakera: Gekijouban"),
                rows(main, R.id.id_of_anime_comming_list, R.id.anime_list_item_name));
        assertEquals(List.of("kenji", "hana"), rows(main, R.id.id_of_online_friends, R.id.user_list_item_nick));

        List<String> titles = rows(main, R.id.id_notification, R.id.action_title);
        List<String> texts = rows(main, R.id.id_notification, R.id.action_text);
        // Seven notifications in this order; the three identical titles at positions 2 to 4 are
        // told apart by their texts, checked next.
        assertEquals(List.of("Zpráva od hana", "tomas tě žádá o přátelství", "Ohodnoť nedávno zhlédnuté anime",
                "Ohodnoť nedávno zhlédnuté anime", "Ohodnoť nedávno zhlédnuté anime", "yuki hledá nové přátelé",
                "V okolí jsou přátelé"), titles);
        assertEquals(List.of("Tetsu no Kyojin", "Neko Cafe Nichijou", "Yoru no Kagami"), texts.subList(2, 5));
        // The distance has exactly three decimals; the text itself is passed as the failure
        // message.
        assertTrue(texts.get(5), texts.get(5).matches("Hledá přátele, vzdálenost: 1\\.\\d{3} km"));
        assertEquals("Ve tvém okolí jsou 2 přátelé", texts.get(6));

        ViewPager pager = main.findViewById(R.id.pager);
        // The highest stored news id is 5, while the slider has 4 pages.
        assertEquals(5, new com.galvevia.database.NewsSQLite(main).getMaxNewsId());
        assertEquals(4, pager.getAdapter().getCount());
        // page() finds only pages the pager has built as children.
        assertNotNull(page(pager, "Hlasujte o nejlepší anime roku"));
        assertNotNull(page(pager, "Střepy hvězd míří do kin"));
    }

    @Test
    public void homeHeadersAndNewsPageOpenTheirScreens() throws Exception {
        // Logged out: the header links and the news page open their screens without a login.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);

        main.findViewById(R.id.id_of_anime_recommended_list).findViewById(R.id.list_title_container).performClick();
        Intent recommended = startedActivity(main, RecommendationActivity.class);
        // The recommended header starts RecommendationActivity with no tab extra, while the
        // upcoming header passes TAB_POSITION 1.
        assertFalse(recommended.hasExtra("TAB_POSITION"));
        main.findViewById(R.id.id_of_anime_comming_list).findViewById(R.id.list_title_container).performClick();
        assertEquals(1, startedActivity(main, RecommendationActivity.class).getIntExtra("TAB_POSITION", -1));

        page(main.findViewById(R.id.pager), "Hlasujte o nejlepší anime roku").findViewById(R.id.news).performClick();
        Intent news = startedActivity(main, NewsActivity.class);
        // NEW_ID is passed as the string "5", the highest news id checked in the previous test.
        assertEquals("5", news.getStringExtra("NEW_ID"));
        NewsActivity detail = Robolectric.buildActivity(NewsActivity.class, news).setup().get();
        // The detail screen built from that intent loads the title and text for id 5.
        assertEquals("Hlasujte o nejlepší anime roku", text(detail.getWindow().getDecorView(), R.id.new_title));
        assertTrue(text(detail.getWindow().getDecorView(), R.id.text).startsWith("Začalo hlasování"));
    }

    @Test
    public void homeNotificationsKeepOnlyUsersWithinTheRadius() throws Exception {
        // prefAround is stored as a string and written before login, so the first home load
        // already uses the 1 km radius.
        defaults().edit().putString("prefAround", "1").commit();
        // Radius 1 km: yuki (about 1.6 km away) drops out; hana leaves, so kenji is the one friend near.
        act("hana", "getMapCoordinates", "myLocation", "49.5 15.5");
        login("sakura", "sakura123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(main, R.id.id_notification).getAdapter() != null);

        List<String> titles = rows(main, R.id.id_notification, R.id.action_title);
        List<String> texts = rows(main, R.id.id_notification, R.id.action_text);
        assertFalse(titles.toString(), titles.contains("yuki hledá nové přátelé"));
        // The last notification names the single friend still near, with a distance below 1 km.
        assertEquals("kenji je ve tvém okolí", titles.get(titles.size() - 1));
        assertTrue(texts.get(texts.size() - 1), texts.get(texts.size() - 1).matches("Vzdálenost: 0\\.\\d{3} km"));
    }

    @Test
    public void homeUpdatesFriendsAgainWhenResumedAfterAPauseDuringAnUpdate() throws Exception {
        login("sakura", "sakura123");
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // paused while the first update of friends and notifications is still on its way
        home.pause().resume();
        waitFor(() -> list(main, R.id.id_of_online_friends).getVisibility() == View.VISIBLE);
        assertEquals(List.of("kenji", "hana"), rows(main, R.id.id_of_online_friends, R.id.user_list_item_nick));
    }

    // ---- job 4: drawer

    @Test
    public void drawerOpensScreensAndAsksLoggedOutUsersToLogIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // While logged out, each of these items starts LoginActivity; startedActivity drops any
        // other intent queued before it.
        for (int item : new int[]{R.id.nav_profile, R.id.nav_wall, R.id.nav_animelist, R.id.nav_characterlist,
                R.id.nav_chat, R.id.nav_login}) {
            tapDrawer(main, item);
            assertNotNull(startedActivity(main, LoginActivity.class));
        }
        tapDrawer(main, R.id.nav_browse);
        assertNotNull(startedActivity(main, BrowseAnimeActivity.class));
        tapDrawer(main, R.id.nav_recommend_anime);
        assertNotNull(startedActivity(main, RecommendationActivity.class));
        tapDrawer(main, R.id.nav_settings);
        // Settings are started for a result with request code 1.
        assertEquals(1, shadowOf(main).getNextStartedActivityForResult().requestCode);
        tapDrawer(main, R.id.nav_about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pokračovat", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void drawerOpensTheUsersScreensWhenLoggedIn() throws Exception {
        login("sakura", "sakura123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapDrawer(main, R.id.nav_profile);
        assertEquals(1, startedActivity(main, ProfileActivity.class).getIntExtra("USER_ID", 0));
        tapDrawer(main, R.id.nav_wall);
        assertNotNull(startedActivity(main, WallActivity.class));
        tapDrawer(main, R.id.nav_animelist);
        assertEquals(0, startedActivity(main, ListsActivity.class).getIntExtra("TAB_POSITION", -1));
        tapDrawer(main, R.id.nav_characterlist);
        assertEquals(1, startedActivity(main, ListsActivity.class).getIntExtra("TAB_POSITION", -1));
        tapDrawer(main, R.id.nav_chat);
        assertNotNull(startedActivity(main, ChatActivity.class));

        // A NewsActivity with empty NEW_TEXT serves as another screen with the drawer; its home
        // item also restarts home with FLAG_ACTIVITY_CLEAR_TOP.
        Intent newsIntent = new Intent(context(), NewsActivity.class).putExtra("NEW_TEXT", "");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, newsIntent).setup().get();
        tapDrawer(news, R.id.nav_home);
        assertTrue((startedActivity(news, MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void settingsStoreTheirPreferences() throws Exception {
        // Row 0 of the settings list flips prefRingtones; reading it with true as the default
        // proves that false was written, and Notification.ringtoneEnable follows the stored value.
        openSettingsFromTheDrawer().getListView().performItemClick(null, 0, 0);
        assertFalse(defaults().getBoolean("prefRingtones", true));
        assertFalse(Notification.ringtoneEnable(context()));
    }

    @Test
    public void numberSettingsStoreOnlyTheNumbersTheyOffer() throws Exception {
        // Row 1 opens a list dialog, where row 3 stores "100" as a string.
        openSettingsFromTheDrawer().getListView().performItemClick(null, 1, 1);
        pickFromTheLatestList(3);
        assertEquals("100", defaults().getString("prefStorageLimit", ""));

        // Row 5 of the map settings opens the radius list, where row 0 stores "1".
        SettingMapActivity map = Robolectric.buildActivity(SettingMapActivity.class).setup().get();
        map.getListView().performItemClick(null, 5, 5);
        pickFromTheLatestList(0);
        assertEquals("1", defaults().getString("prefAround", ""));
    }

    // ---- job 5: status polls

    @Test
    public void foregroundPollRaisesAndClearsChatFriendAndSearcherAlerts() throws Exception {
        // tomas shares his position from Brno, far from his friend kenji in Prague; kenji's message
        // to him is unread, and nobody searches for friends.
        grantLocation(49.1951, 16.6068);
        defaults().edit().putBoolean("prefSharePosition", true).commit();
        act("yuki", "getMapCoordinates", "findFriendsMode", "false");
        login("tomas", "tomas123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // The first poll reports the one unread message as a snackbar and as notification 0.
        waitFor(() -> snackbars(main).contains("Nové zprávy: 1"));
        assertEquals("Nové zprávy: 1", notificationTitle(0));
        // txtCount may not exist yet, so it is checked for null before its visibility.
        waitFor(() -> main.findViewById(R.id.txtCount) != null
                && main.findViewById(R.id.txtCount).getVisibility() == View.VISIBLE);
        assertEquals("1", text(main.getWindow().getDecorView(), R.id.txtCount));

        // yuki starts searching and tomas travels next to kenji: the next poll, 15 s later.
        act("yuki", "getMapCoordinates", "findFriendsMode", "true");
        moveTo(50.0895, 14.4190);
        // Advancing the main looper by 15 s runs the next poll scheduled on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        waitFor(() -> notificationTitle(1) != null && notificationTitle(2) != null);
        assertEquals("kenji je ve tvém okolí", notificationTitle(2));
        assertEquals("yuki hledá nové přátele", notificationTitle(1));

        // tomas reads the message elsewhere, yuki stops searching and kenji leaves.
        act("tomas", "getMessages", "chatUserId", "2");
        act("yuki", "getMapCoordinates", "findFriendsMode", "false");
        act("kenji", "getMapCoordinates", "myLocation", "49.5 15.5");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // Once the message is read, the searcher stops and kenji leaves, the next poll cancels all
        // three notifications.
        waitFor(() -> notificationTitle(0) == null && notificationTitle(1) == null && notificationTitle(2) == null);
        assertEquals(View.GONE, main.findViewById(R.id.txtCount).getVisibility());
        // The stored chat counter drops back to 0.
        assertEquals(0, defaults().getInt("prefChatNotification", -1));
    }

    @Test
    public void pollAndHomeReadWesternAndSouthernPositions() throws Exception {
        // tomas and kenji meet in Buenos Aires
        grantLocation(-34.6037, -58.3816);
        defaults().edit().putBoolean("prefSharePosition", true).commit();
        act("kenji", "getMapCoordinates", "myLocation", "-34.6040 -58.3820");
        act("tomas", "getMapCoordinates", "myLocation", "-34.6037 -58.3816");
        login("tomas", "tomas123");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Both the poll's notification 2 and the home list are awaited before either is read.
        waitFor(() -> notificationTitle(2) != null && list(main, R.id.id_notification).getAdapter() != null);
        assertEquals("kenji je ve tvém okolí", notificationTitle(2));
        List<String> titles = rows(main, R.id.id_notification, R.id.action_title);
        assertEquals("kenji je ve tvém okolí", titles.get(titles.size() - 1));
    }

    @Test
    public void backgroundServiceTakesOverThePollWhenAnotherAppIsOnTop() throws Exception {
        // Nothing to report while tomas (in Brno) has the app open.
        grantLocation(49.1951, 16.6068);
        // Both preferences are written before login, so the first poll and the later service read
        // them.
        defaults().edit().putBoolean("prefSharePosition", true).putBoolean("prefSharePositionAppActive", false).commit();
        // The unread message is cleared and searching is turned off, so the foreground poll has
        // nothing to report.
        act("tomas", "getMessages", "chatUserId", "2");
        act("yuki", "getMapCoordinates", "findFriendsMode", "false");
        login("tomas", "tomas123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The counter key exists once the first foreground poll has run.
        waitFor(() -> defaults().contains("prefChatNotification"));

        // With another app on top, pausing home starts ServiceTask, whose intent is returned.
        Intent intent = leaveForAnotherApp(main);
        assertEquals(ServiceTask.class.getName(), intent.getComponent().getClassName());

        // While the app is in the background: a message, a searcher, and tomas next to kenji.
        act("kenji", "sendMessages", "chatUserId", "4", "msgText", "Ahoj");
        act("yuki", "getMapCoordinates", "findFriendsMode", "true");
        moveTo(50.0895, 14.4190);
        // The service is built from the captured intent; startCommand with startId 1 runs one
        // background poll.
        ServiceController<ServiceTask> service = Robolectric.buildService(ServiceTask.class, intent).create().startCommand(0, 1);
        waitFor(() -> notificationTitle(0) != null && notificationTitle(1) != null && notificationTitle(2) != null);
        assertEquals("Nové zprávy: 1", notificationTitle(0));
        assertEquals("kenji je ve tvém okolí", notificationTitle(2));
        assertEquals("yuki hledá nové přátele", notificationTitle(1));
        // The background run schedules an alarm for its next run.
        assertNotNull(shadowOf(context().getSystemService(AlarmManager.class)).getNextScheduledAlarm());

        act("tomas", "getMessages", "chatUserId", "2");
        act("yuki", "getMapCoordinates", "findFriendsMode", "false");
        act("kenji", "getMapCoordinates", "myLocation", "49.5 15.5");
        // A second command, startId 2, polls again and must cancel all three notifications.
        service.startCommand(0, 2);
        waitFor(() -> notificationTitle(0) == null && notificationTitle(1) == null && notificationTitle(2) == null);
    }

    /** Puts another app in front and pauses home, which starts the background service; returns its intent. */
    private Intent leaveForAnotherApp(ActivityController<MainActivity> main) {
        // Makes the running-task list report another app's activity on top before home pauses.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.topActivity = new ComponentName("com.other.app", "com.other.app.Main");
        shadowOf(context().getSystemService(ActivityManager.class)).setTasks(List.of(other));
        main.pause();
        // Returns the next service the paused activity started, or null if it started none.
        return shadowOf(main.get()).getNextStartedService();
    }

    @Test
    public void backgroundPollReadsWesternAndSouthernPositionsAndKeepsItsNotificationsOffline() throws Exception {
        grantLocation(49.1951, 16.6068);
        defaults().edit().putBoolean("prefSharePosition", true).putBoolean("prefSharePositionAppActive", false).commit();
        login("tomas", "tomas123");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> defaults().contains("prefChatNotification"));
        Intent intent = leaveForAnotherApp(main);

        // tomas and kenji meet in Buenos Aires
        act("kenji", "getMapCoordinates", "myLocation", "-34.6040 -58.3820");
        moveTo(-34.6037, -58.3816);
        ServiceController<ServiceTask> service = Robolectric.buildService(ServiceTask.class, intent).create().startCommand(0, 1);
        waitFor(() -> notificationTitle(2) != null);
        assertEquals("kenji je ve tvém okolí", notificationTitle(2));

        // a poll that cannot reach the server changes nothing
        whileServerDown(() -> {
            service.startCommand(0, 2);
            waitFor(() -> ReflectionHelpers.getField(service.get(), "basicTask") == null);
        });
        // The failed poll keeps the nearby notification and the stored count of one friend on the
        // map.
        assertEquals("kenji je ve tvém okolí", notificationTitle(2));
        assertEquals(1, defaults().getInt("prefFriendsOnMap", 0));
    }

    @Test
    public void chatNotificationOpensTheConversationsBesideTheMapNotifications() throws Exception {
        login("sakura", "sakura123");
        defaults().edit().putBoolean("prefSharePosition", true).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> notificationTitle(0) != null && notificationTitle(1) != null && notificationTitle(2) != null);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // Reads the intents saved in notification 0's PendingIntent; the last one must open
        // ChatActivity with no tab extra.
        Intent[] chat = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntents();
        assertEquals(ChatActivity.class.getName(), chat[chat.length - 1].getComponent().getClassName());
        assertFalse(chat[chat.length - 1].hasExtra("TAB_POSITION"));
    }

    // ---- job 6: checkLogin

    @Test
    public void checkLoginKeepsAValidLoginAndClearsAStaleOne() throws Exception {
        login("sakura", "sakura123");
        // A valid login returns true and keeps the stored uid.
        assertTrue(new JsonParser(context()).checkLogin(context()));
        assertEquals(1, prefs().getInt("uid", 0));

        // An unknown token makes checkLogin return false and reset uid, token and nick to 0 and
        // "".
        prefs().edit().putString("token", "stale").commit();
        assertFalse(new JsonParser(context()).checkLogin(context()));
        assertEquals(0, prefs().getInt("uid", -1));
        assertEquals("", prefs().getString("token", null));
        assertEquals("", prefs().getString("nick", null));
    }

    @Test
    public void homeWithAStaleLoginStartsAgainLoggedOut() throws Exception {
        LoginActivity form = submitLogin("sakura", "sakura123");
        // the login's own start of home is taken first, so only the restart is looked for below
        waitFor(() -> startedActivity(form, MainActivity.class) != null);
        prefs().edit().putString("token", "forgotten").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda store the intent it found.
        Intent[] home = new Intent[1];
        waitFor(() -> (home[0] = startedActivity(main, MainActivity.class)) != null);
        assertEquals(0, prefs().getInt("uid", -1));
        assertTrue((home[0].getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // The restarted home shows the logged-out drawer: hidden header and the log-in title.
        NavigationView nav = Robolectric.buildActivity(MainActivity.class, home[0]).setup().get().findViewById(R.id.nav_view);
        assertEquals(View.GONE, nav.getHeaderView(0).getVisibility());
        assertEquals("Přihlásit se", nav.getMenu().findItem(R.id.nav_login).getTitle().toString());
    }

    // ---- helpers

    /** Opens the settings as the home screen's drawer does. */
    private SettingActivity openSettingsFromTheDrawer() {
        // Builds home, taps the settings item, and builds SettingActivity from the intent started
        // for a result.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapDrawer(main, R.id.nav_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
    }

    /** Taps a row of the list dialog that a preference opened, once the dialog is laid out. */
    private static void pickFromTheLatestList(int row) {
        // Idling first lets the dialog lay out its list; idling after lets the pick's posted work
        // finish before the caller reads the preference.
        shadowOf(Looper.getMainLooper()).idle();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences defaults() {
        // The default shared preferences, separate from prefs(), which holds the login.
        return PreferenceManager.getDefaultSharedPreferences(context());
    }

    /** Another user acting on the server: logs in as nick and posts one action with the given fields. */
    private String act(String nick, String action, String... fields) throws Exception {
        // Logs in with the password nick + "123", which matches every account these tests use,
        // then posts the action with the returned id and token.
        String url = context().getString(R.string.url);
        Map<String, String> p = new HashMap<>();
        p.put("action", "login");
        p.put("nick", nick);
        p.put("password", nick + "123");
        JSONObject login = new JSONObject(HttpRequest.post(url).form(p).body());
        // Clearing drops the login fields, so only the action, uid, token and the given pairs are
        // sent.
        p.clear();
        p.put("action", action);
        p.put("uid", login.getString("id"));
        p.put("token", login.getString("token"));
        // fields are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException, and a
        // pair can overwrite action, uid or token. The returned body is ignored by every caller
        // here.
        for (int i = 0; i < fields.length; i += 2) p.put(fields[i], fields[i + 1]);
        return HttpRequest.post(url).form(p).body();
    }

    /** The next activity started from the given one, skipping others, or null. */
    private Intent startedActivity(android.app.Activity from, Class<?> target) {
        // Each call pops the next intent from the shadow's queue; non-matching intents and intents
        // without a component are discarded, so a later call cannot see them.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(target.getName())) return i;
        }
        return null;
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog exists or it has been dismissed; callers compare with the expected
        // string first, so null simply fails or keeps waiting.
        if (dialog == null || !dialog.isShowing()) return null;
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** The slider page with the given news title, among the pages the pager has built. */
    private static View page(ViewPager pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only pages the pager has built as children are searched; null if none has this
            // title.
            if (title.equals(text(pager.getChildAt(i), R.id.title))) return pager.getChildAt(i);
        }
        return null;
    }

    private static ListView list(MainActivity main, int pane) {
        return main.findViewById(pane).findViewById(R.id.list);
    }

    /** The given text of every row the pane's list shows, as its adapter draws them. */
    private static List<String> rows(MainActivity main, int pane, int textId) {
        ListView list = list(main, pane);
        // Failing when the list is hidden stops rows from being read out of a list that is not
        // shown.
        assertEquals(View.VISIBLE, list.getVisibility());
        return texts(list, textId);
    }

    private String notificationTitle(int id) {
        android.app.Notification n = shadowOf(context().getSystemService(NotificationManager.class)).getNotification(id);
        // null when no notification has this id; String.valueOf turns a missing title into "null".
        return n == null ? null : String.valueOf(n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE));
    }

    private static List<String> snackbars(MainActivity main) {
        List<String> out = new ArrayList<>();
        // Walks the whole decor view tree and collects the text of every view with the
        // snackbar_text id.
        collect(main.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Views with this id are cast to TextView.
        if (v.getId() == R.id.snackbar_text) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private void grantLocation(double lat, double lon) {
        // Grants the fine-location permission and enables the GPS provider before setting the
        // position with moveTo.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(context().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        moveTo(lat, lon);
    }
}
