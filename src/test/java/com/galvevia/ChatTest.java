/*
 * Robolectric tests for the conversation list, one-to-one chat with its timed poll, paging of
 * older messages, the friends map and its sharing settings, all run against the backend that the
 * test base sets up. Helpers build activities either from intents they make themselves or from the
 * intent a drawer tap or a row click recorded. They read ListView adapters directly and advance
 * the main looper to fire the poll. State written in one step, such as sent messages, read flags
 * and sharing toggles, is read back after relogin as another user. The order of steps inside each
 * test therefore matters, and waitFor covers the asynchronous loads between them.
 */
package com.galvevia;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.lists.ChatMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Conversations, one-to-one chat, the friends map and its settings. */
public class ChatTest extends AppTestBase {

    /** ChatActivity as the drawer's Chat item opens it. */
    private ChatActivity openChatFromDrawer() {
        // setup() takes the activity through create, start and resume, so the drawer tap acts on a
        // visible screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapDrawer(main, R.id.nav_chat);
        // Robolectric only records the intent the tap started, so it is replayed into a new
        // controller to get a running ChatActivity.
        return Robolectric.buildActivity(ChatActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private ListView conversations(ChatActivity a) throws Exception {
        // Tab 1 holds the conversations, and its adapter is set only once they load, so waiting
        // for a non-null adapter lets callers read counts and rows safely.
        final ListView lv = tab(a, 1).findViewById(R.id.id_of_friends_list).findViewById(R.id.list);
        waitFor(() -> lv.getAdapter() != null);
        return lv;
    }

    private ChatingActivity openChat(int userId, String nick) throws Exception {
        // The extras use the same keys and values the conversation row click is checked for, so
        // the chat opens as a tap on that row would open it.
        Intent in = new Intent(context(), ChatingActivity.class).putExtra("USER_ID", userId).putExtra("USER_NICK", nick);
        return Robolectric.buildActivity(ChatingActivity.class, in).setup().get();
    }

    private static ListView messages(ChatingActivity a) {
        return a.findViewById(R.id.messagesContainer);
    }

    private static int count(ListView lv) {
        // A missing adapter counts as 0, so waitFor conditions can be polled before the first load
        // without a NullPointerException.
        return lv.getAdapter() == null ? 0 : lv.getAdapter().getCount();
    }

    private static ChatMessage message(ListView lv, int position) {
        // The cast holds only while the messages adapter serves ChatMessage items.
        return (ChatMessage) lv.getAdapter().getItem(position);
    }

    private static void send(ChatingActivity a, String text) {
        ((EditText) a.findViewById(R.id.messageEdit)).setText(text);
        // The click adds the message at once; the count rises before any poll, as the chat test
        // checks right after sending.
        a.findViewById(R.id.chatSendButton).performClick();
    }

    /** Runs the 5-second poll of the chat once. */
    private void poll(Activity a) {
        // idleFor runs every main-looper task due within the next 5000 ms, which fires the
        // scheduled poll once.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(5000));
    }

    @Test
    public void conversationListShowsOneRowPerPartner() throws Exception {
        login("sakura", "sakura123");
        ChatActivity a = openChatFromDrawer();
        ListView lv = conversations(a);
        // The user has two conversation partners, so there are two rows, with the partner of the
        // unread message first.
        assertEquals(2, lv.getAdapter().getCount());
        View hana = lv.getAdapter().getView(0, null, lv);
        assertEquals("hana", text(hana, R.id.user_list_item_nick));
        assertEquals("Jdeš v sobotu na sraz?", text(hana, R.id.author_list_item_info));
        // The time must read as day.month.year followed by hours:minutes; only the shape is
        // checked, since the stored time varies.
        assertTrue(text(hana, R.id.userlist_item_last_chat_time).matches("\\d+\\.\\d+\\.\\d{4} \\d\\d:\\d\\d"));
        assertEquals(View.VISIBLE, hana.findViewById(R.id.user_list_item_unread).getVisibility());
        assertEquals(View.VISIBLE, hana.findViewById(R.id.user_list_item_on_off).getVisibility());
        assertEquals(View.VISIBLE, hana.findViewById(R.id.user_list_item_map).getVisibility());
        View kenji = lv.getAdapter().getView(1, null, lv);
        assertEquals("Jasně, ten konec byl skvělý!", text(kenji, R.id.author_list_item_info));
        // The second row's last message has been read, so its unread marker is gone rather than
        // just invisible.
        assertEquals(View.GONE, kenji.findViewById(R.id.user_list_item_unread).getVisibility());

        // Tapping a row must start ChatingActivity with that partner's id (3 here) and nick in the
        // extras.
        hana.performClick();
        Intent in = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatingActivity.class.getName(), in.getComponent().getClassName());
        assertEquals(3, in.getIntExtra("USER_ID", 0));
        assertEquals("hana", in.getStringExtra("USER_NICK"));
    }

    @Test
    public void chatShowsMessagesMarksThemReadAndSends() throws Exception {
        login("sakura", "sakura123");
        final ChatingActivity chat = openChat(3, "hana");
        final ListView lv = messages(chat);
        // The partner's single message must load before the title and the row contents are read.
        waitFor(() -> count(lv) == 1);
        assertEquals("hana", ((TextView) chat.findViewById(R.id.title)).getText().toString());
        assertEquals("Jdeš v sobotu na sraz?", message(lv, 0).message);
        assertFalse(message(lv, 0).isMe);

        send(chat, "Jasně & rád, 100%?");
        // The local echo is counted before any server round trip.
        assertEquals(2, count(lv));
        assertEquals("Jasně & rád, 100%?", text(lv.getAdapter().getView(1, null, lv), R.id.txtMessage));
        poll(chat);
        // The sent row counts as stored once its id is below 1000, which happens only after the
        // poll has replaced the local echo with the server's row.
        waitFor(() -> count(lv) == 2 && message(lv, 1).id < 1000);
        assertTrue(message(lv, 1).isMe);

        // hana's message is read now; hana gets the reply as sent
        ListView list = conversations(openChatFromDrawer());
        // Opening the chat marked the partner's message as read, so a fresh conversation list no
        // longer shows the unread marker on that row.
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.user_list_item_unread).getVisibility());
        // relogin switches the session user while the server data stays as the steps above left
        // it.
        relogin("hana", "hana123");
        final ListView other = messages(openChat(1, "sakura"));
        // The receiving side sees both messages, and the reply is not flagged isMe there.
        waitFor(() -> count(other) == 2);
        assertEquals("Jasně & rád, 100%?", message(other, 1).message);
        assertFalse(message(other, 1).isMe);
    }

    @Test
    public void firstMessageOfAnEmptyConversation() throws Exception {
        login("sakura", "sakura123");
        final ChatingActivity chat = openChat(5, "yuki");
        final ListView lv = messages(chat);
        // An empty conversation never raises the count, so the test waits for the loading
        // indicator to hide instead.
        waitFor(() -> chat.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        assertEquals(0, count(lv));

        send(chat, "Ahoj yuki");
        // The first message appears locally at once, even though there was no list to append to.
        assertEquals(1, count(lv));
        poll(chat);
        waitFor(() -> count(lv) == 1 && message(lv, 0).id < 1000);
        assertEquals("Ahoj yuki", message(lv, 0).message);
    }

    @Test
    public void olderMessagesLoadAtTheTop() throws Exception {
        login("sakura", "sakura123");
        ChatingActivity chat = openChat(5, "yuki");
        final ListView sent = messages(chat);
        waitFor(() -> chat.findViewById(R.id.loading_progress_layout).getVisibility() == View.GONE);
        // Each of the 25 sends adds a local echo before the poll.
        for (int i = 1; i <= 25; i++) send(chat, "zpráva " + i);
        poll(chat);
        // the fetch after the sends brings the latest page of 20 in place of the local echoes
        waitFor(() -> count(sent) == 20 && message(sent, 19).id < 1000);

        relogin("yuki", "yuki123");
        final ListView lv = messages(openChat(1, "sakura"));
        // The first page shows the newest 20 of 25 messages, so index 0 is message 6 (25 - 20 +
        // 1).
        waitFor(() -> count(lv) == 20);
        assertEquals("zpráva 6", message(lv, 0).message);
        // Scrolling to the top asks for the older page; the 5 remaining messages take the count to
        // 25, with message 1 first and message 25 last.
        lv.setSelection(0);
        waitFor(() -> count(lv) == 25);
        assertEquals("zpráva 1", message(lv, 0).message);
        assertEquals("zpráva 25", message(lv, 24).message);
    }

    /** Position sharing on, location permission granted, last known fix at the given point. */
    private void shareLocation(double lat, double lon) {
        // commit() writes synchronously, so the activity built next already reads sharing as on.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("prefSharePosition", true).commit();
        // Permissions are granted on the application shadow so the activity's location permission
        // checks pass.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The last known GPS fix is what the map can use before any update arrives.
        shadowOf((LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(lat, lon));
    }

    private ChatActivity openMap() {
        // TAB_POSITION 0 opens ChatActivity on its map tab.
        Intent in = new Intent(context(), ChatActivity.class).putExtra("TAB_POSITION", 0);
        return Robolectric.buildActivity(ChatActivity.class, in).setup().get();
    }

    /** The map stand-in's marker views (titles; the own marker has none). */
    private static List<TextView> markers(ChatActivity a) {
        // Every child of the map frame is cast to TextView; any other child type would throw here.
        ViewGroup frame = tab(a, 0).findViewById(R.id.map);
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < frame.getChildCount(); i++) out.add((TextView) frame.getChildAt(i));
        return out;
    }

    private static List<String> titles(ChatActivity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : markers(a)) out.add(t.getText().toString());
        return out;
    }

    @Test
    public void mapShowsFriendsAndSearchersAndOpensTheUserDialog() throws Exception {
        login("sakura", "sakura123");
        shareLocation(50.0875, 14.4213);
        final ChatActivity a = openMap();
        // All markers come from one response, so once one nick appears the others are checked
        // without further waiting; the absent nick must not be shown to this user.
        waitFor(() -> titles(a).contains("yuki"));
        assertTrue(titles(a).contains("kenji"));
        assertTrue(titles(a).contains("hana"));
        assertFalse(titles(a).contains("tomas"));

        // a fix arrives: the own marker (no title) joins the others
        moveTo(50.0875, 14.4213);
        waitFor(() -> titles(a).contains(""));
        // The fix is stored in preferences as the text "lat,lon" with the coordinates unrounded.
        assertEquals("50.0875,14.4213", PreferenceManager.getDefaultSharedPreferences(context()).getString("prefSharePositionLatLng", ""));

        // A marker click opens the user dialog, read through the latest shown dialog.
        for (TextView t : markers(a)) if (t.getText().toString().equals("yuki")) t.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("yuki", ((TextView) dialog.findViewById(R.id.user_nick)).getText().toString());
        assertEquals("žena, Hlavní město Praha", ((TextView) dialog.findViewById(R.id.user_info)).getText().toString());
        // Only the range 1000 to 1999 m is checked, which leaves room for how the distance is
        // computed and rounded.
        assertTrue(((TextView) dialog.findViewById(R.id.distance)).getText().toString().matches("Vzdálenost: 1\\d\\d\\d m"));
        assertEquals("Hledám parťáka na anime maraton", ((TextView) dialog.findViewById(R.id.share_text)).getText().toString());
        // The negative button opens the chat. Idling the looper runs the posted start before the
        // intent is read.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatingActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(5, chat.getIntExtra("USER_ID", 0));
        assertEquals("yuki", chat.getStringExtra("USER_NICK"));

        for (TextView t : markers(a)) if (t.getText().toString().equals("kenji")) t.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(a.getMainLooper()).idle();
        Intent profile = shadowOf(a).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(2, profile.getIntExtra("USER_ID", 0));
    }

    @Test
    public void locationUpdatesStopWhileTheMapIsPausedAndStartAgain() throws Exception {
        login("sakura", "sakura123");
        shareLocation(50.0875, 14.4213);
        Intent in = new Intent(context(), ChatActivity.class).putExtra("TAB_POSITION", 0);
        ActivityController<ChatActivity> map = Robolectric.buildActivity(ChatActivity.class, in).setup();
        LocationManager lm = (LocationManager) context().getSystemService(android.content.Context.LOCATION_SERVICE);
        // After setup exactly one location listener is registered; pause must remove it and resume
        // add exactly one back, never two.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        map.pause();
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
        map.resume();
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        moveTo(50.0875, 14.4213);
        // After the resume, a new fix still reaches the map and adds the own marker.
        waitFor(() -> titles(map.get()).contains(""));
    }

    @Test
    public void markersOfUsersWhoStopSharingAreRemoved() throws Exception {
        login("hana", "hana123");
        shareLocation(50.0810, 14.4300);
        final ChatActivity hanaMap = openMap();
        waitFor(() -> titles(hanaMap).contains("yuki"));
        // yuki, the only one on hana's map, opens her map with find-friend mode off; its request
        // runs before the next one of hana's map
        relogin("yuki", "yuki123");
        // Opening the map as the other user sends that user's request with find-friend mode off,
        // which runs before the next request of the first map.
        openMap();
        // The first map's next poll gets the reply without that user, and the marker must be taken
        // off, not left stale.
        poll(hanaMap);
        waitFor(() -> !titles(hanaMap).contains("yuki"));
    }

    @Test
    public void withSharingOffTheSettingsHintShows() throws Exception {
        login("sakura", "sakura123");
        ChatActivity a = openMap();
        View page = tab(a, 0);
        // Sharing was never turned on for this user, so the map tab shows the hint with a settings
        // button.
        assertEquals(View.VISIBLE, page.findViewById(R.id.no_share_position_layout).getVisibility());
        page.findViewById(R.id.settings).performClick();
        // Settings are started for a result, so the map can react when they close.
        assertEquals(SettingMapActivity.class.getName(),
                shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aSharingToggleTheServerNeverGetsIsUndone() throws Exception {
        login("sakura", "sakura123");
        SelectFriendsOnMapActivity select = Robolectric.buildActivity(SelectFriendsOnMapActivity.class).setup().get();
        final ListView lv = select.findViewById(R.id.id_of_friends).findViewById(R.id.list);
        waitFor(() -> lv.getAdapter() != null);
        CheckBox kenji = lv.getAdapter().getView(0, null, lv).findViewById(R.id.select_friends_on_map_state);
        CheckBox hana = lv.getAdapter().getView(1, null, lv).findViewById(R.id.select_friends_on_map_state);
        whileServerDown(() -> {
            // This toggle's request fails while the server is down.
            kenji.performClick();
            // tapped while that request runs: ignored, and the box stays as it was
            hana.performClick();
            // A second toggle is refused while another request is in flight, so its box keeps its
            // old state.
            assertFalse(hana.isChecked());
            // The failed request reverts the first box to checked, its state before the click.
            waitFor(kenji::isChecked);
        });
        // A newly built row view is also checked, so the adapter's data was reverted along with
        // the box.
        assertTrue(((CheckBox) lv.getAdapter().getView(0, null, lv).findViewById(R.id.select_friends_on_map_state)).isChecked());
    }

    /** Clicks a preference of the settings list, as a tap on its row does. */
    private static void clickPreference(SettingMapActivity s, String title) {
        // getRootAdapter lists the preferences in the order the list view shows them, so index i
        // in the adapter is the row position clicked.
        PreferenceScreen screen = s.getPreferenceScreen();
        ListAdapter ad = screen.getRootAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            Preference p = (Preference) ad.getItem(i);
            if (title.equals(String.valueOf(p.getTitle()))) {
                s.getListView().performItemClick(null, i, 0);
                return;
            }
        }
        // A missing title fails the test here rather than clicking nothing.
        throw new AssertionError("no preference " + title);
    }

    @Test
    public void mapSettingsStoreKeysAndSelectWhoSeesMe() throws Exception {
        login("sakura", "sakura123");
        SettingMapActivity s = Robolectric.buildActivity(SettingMapActivity.class).setup().get();
        // Idling lets the preference screen finish building before its rows are searched.
        shadowOf(s.getMainLooper()).idle();
        clickPreference(s, s.getString(R.string.pref_share_position_title));
        // Clicking the sharing preference turns prefSharePosition on from its unset default.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context()).getBoolean("prefSharePosition", false));

        clickPreference(s, s.getString(R.string.pref_select_friends_title));
        Intent in = shadowOf(s).getNextStartedActivity();
        assertEquals(SelectFriendsOnMapActivity.class.getName(), in.getComponent().getClassName());
        SelectFriendsOnMapActivity select = Robolectric.buildActivity(SelectFriendsOnMapActivity.class, in).setup().get();
        final ListView lv = select.findViewById(R.id.id_of_friends).findViewById(R.id.list);
        waitFor(() -> lv.getAdapter() != null);
        View kenji = lv.getAdapter().getView(0, null, lv);
        View hana = lv.getAdapter().getView(1, null, lv);
        assertEquals("kenji", text(kenji, R.id.select_friends_on_map_nick));
        // The first row starts checked and the second unchecked, as the server holds them for this
        // user.
        assertTrue(((CheckBox) kenji.findViewById(R.id.select_friends_on_map_state)).isChecked());
        assertFalse(((CheckBox) hana.findViewById(R.id.select_friends_on_map_state)).isChecked());

        kenji.performClick();
        // The toast appears only after the server answers, so waiting for it waits for the toggle
        // to be stored.
        waitFor(() -> "Sdílení pozice s kenji zakázáno".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(((CheckBox) kenji.findViewById(R.id.select_friends_on_map_state)).isChecked());
        CheckBox hanaBox = hana.findViewById(R.id.select_friends_on_map_state);
        hanaBox.performClick();
        waitFor(() -> "Sdílení pozice s hana povoleno".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(hanaBox.isChecked());

        // With sharing to the first friend now off, that friend's map lists others but not this
        // user, while the newly allowed friend's map does show this user.
        relogin("kenji", "kenji123");
        shareLocation(50.0890, 14.4180);
        final ChatActivity kenjiMap = openMap();
        waitFor(() -> titles(kenjiMap).contains("yuki"));
        assertFalse(titles(kenjiMap).contains("sakura"));
        relogin("hana", "hana123");
        final ChatActivity hanaMap = openMap();
        waitFor(() -> titles(hanaMap).contains("sakura"));
    }
}
