/*
 * Base screen for the app's activities. It wraps each subclass layout in a navigation drawer with
 * toolbar, search box and menu, and reads the login state from preferences. While the screen is in
 * front, it polls the server every 15 seconds. Each poll runs at most one background task, which
 * counts chat messages, friends within the chosen radius and users searching for friends. The
 * counts then update the chat badge, the stored counts, system notifications and Snackbars.
 * onResume stops the background service and starts polling, and onPause stops polling, cancels the
 * task and may start the service.
 */
package com.galvevia;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevia.service.NotificationEnum;
import com.galvevia.service.ServiceTask;

import de.hdodenhof.circleimageview.CircleImageView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Subclasses call setContentView with their own layout as usual. Everything here that looks up
 * toolbar, drawer or menu views depends on that override having run first.
 */
public class BasicMain extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    //user vars
    int uid;
    /**
     * A uid of 0 means logged out; every login-gated branch tests uid != 0. These values are
     * loaded once in setContentView and are not refreshed by logout in this instance.
     */
    String token, nick, avatar;

    //helpers
    SharedPreferences sharedPref;
    ImageStorage imgStor;
    DrawerLayout fullView;
    /**
     * Badge inside the chat action view, assigned in onCreateOptionsMenu. It can still be null
     * when a poll finishes before the menu exists, hence the null checks in onPostExecute.
     */
    TextView txtViewNotificationCount;

    //ASYNC
    private BasicTask basicTask;

    //TIMER TEST
    private int mInterval = 15000; // 15 seconds
    /**
     * Created while the activity is being constructed, so mStatusChecker runs on the UI thread
     * that owns the views it touches.
     */
    private Handler mHandler = new Handler();

    //gps
    GPSLocation gps;

    /**
     * Inflates the shared drawer layout, places the subclass layout inside its activity_content
     * frame, and only then installs it. Every findViewById below relies on
     * super.setContentView(fullView) having already run.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        fullView = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_main, null);
        FrameLayout activityContainer = (FrameLayout) fullView.findViewById(R.id.activity_content);
        getLayoutInflater().inflate(layoutResID, activityContainer, true);

        super.setContentView(fullView);

        // If either storage permission is missing, both are requested, as two separate requests
        // with codes 1 and 2.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED || ContextCompat.
                checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);

            ActivityCompat.requestPermissions(this,
                new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
        }
        //Toolbar of Main Layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Scroll flags of 0 keep the toolbar pinned instead of scrolling away with content.
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
        params.setScrollFlags(0);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        // User data lives in a private preferences file named by the package_name resource.
        // Missing keys give uid 0 and empty strings, which the code treats as logged out.
        sharedPref = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");
        nick = sharedPref.getString(getResources().getString(R.string.nick), "");
        avatar = sharedPref.getString("avatar", "");

        imgStor = new ImageStorage();

        // The search box is wired on every screen except SearchActivity itself, matched by simple
        // class name. Submitting opens SearchActivity with the query under "SEARCH_STRING".
        if(!this.getClass().getSimpleName().equals("SearchActivity")) {
            SearchView search = (SearchView) findViewById(R.id.mySearchView);
            search.setQueryHint(getResources().getString(R.string.search_hint_text));
            search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                    intent.putExtra("SEARCH_STRING", query);
                    startActivity(intent);
                    // Returning false leaves the SearchView free to run its own default submit
                    // handling.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return false;
                }
            });
        }

        // For a logged-in user, the login item turns into logout and the drawer header shows the
        // nick and avatar.
        if (uid != 0) {
            MenuItem nav_login = navigationView.getMenu().findItem(R.id.nav_login);
            nav_login.setTitle(getResources().getString(R.string.nav_logout));
            View menuHeaderView = navigationView.getHeaderView(0);
            TextView menu_header_nick = (TextView) menuHeaderView.findViewById(R.id.menu_header_nick);
            menu_header_nick.setText(nick);
            menuHeaderView.setVisibility(View.VISIBLE);

            ImageView imageViewImg = (CircleImageView) menuHeaderView.findViewById(R.id.imageView);
            // The avatar is loaded through ImageStorage into the circular header image.
            imgStor.setImgInActivity(avatar, nick, imageViewImg, 'u', true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only a closed drawer lets back leave the activity.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // ProfileActivity gets its own menu. Both menus must contain action_chat with an action
        // view holding txtCount, because both are dereferenced without checks.
        if(!this.getClass().getSimpleName().equals("ProfileActivity"))
            getMenuInflater().inflate(R.menu.main, menu);
        else
            getMenuInflater().inflate(R.menu.menu_profile, menu);

        MenuItem chatItem = menu.findItem(R.id.action_chat);
        View awesomeActionView = chatItem.getActionView();
        awesomeActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // uid is read at click time, so the login check reflects the field when the icon
                // is tapped.
                if (uid != 0) {
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    startActivity(intent);
                } else {
                    callLoginActivity();
                }
            }
        });

        // The badge shows the last count BasicTask stored. For example, a stored 3 shows "3", and
        // a stored 0 hides the badge.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BasicMain.this);
        int chatNotCnt = prefs.getInt("prefChatNotification", 0);

        txtViewNotificationCount = (TextView) menu.findItem(R.id.action_chat).getActionView().findViewById(R.id.txtCount);
        if(chatNotCnt == 0) {
            txtViewNotificationCount.setVisibility(View.GONE);
        } else {
            txtViewNotificationCount.setText(Integer.toString(chatNotCnt));
            txtViewNotificationCount.setVisibility(View.VISIBLE);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Items that need a login send logged-out users to login instead. Items pointing at the
        // current screen, compared by simple class name, do nothing, so a screen is not stacked on
        // itself.
        int id = item.getItemId();

        if (id == R.id.nav_home) {
            if(!this.getClass().getSimpleName().equals("MainActivity")) {
                Intent intent = new Intent(this, MainActivity.class);
                // CLEAR_TOP returns to an existing MainActivity in the back stack and drops the
                // activities above it.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
        } else if (id == R.id.nav_browse) {
            if(!this.getClass().getSimpleName().equals("BrowseAnimeActivity")) {
                Intent intent = new Intent(this, BrowseAnimeActivity.class);
                startActivity(intent);
            }
        } else if (id == R.id.nav_profile) {
            if (uid != 0) {
                Intent intent = new Intent(this, ProfileActivity.class);
                intent.putExtra("USER_ID", uid);
                startActivity(intent);
            } else {
                callLoginActivity();
            }
        } else if (id == R.id.nav_wall) {
            if (uid != 0) {
                Intent intent = new Intent(this, WallActivity.class);
                startActivity(intent);
            } else {
                callLoginActivity();
            }
        } else if (id == R.id.nav_animelist) {
            if (uid != 0) {
                if(!this.getClass().getSimpleName().equals("ListsActivity")) {
                    Intent intent = new Intent(this, ListsActivity.class);
                    // The anime list item opens ListsActivity at tab 0 and the character list item
                    // at tab 1. From inside ListsActivity neither item switches tabs.
                    intent.putExtra("TAB_POSITION", 0);
                    startActivity(intent);
                }
            } else {
                callLoginActivity();
            }
        } else if (id == R.id.nav_characterlist) {
            if (uid != 0) {
                if(!this.getClass().getSimpleName().equals("ListsActivity")) {
                    Intent intent = new Intent(this, ListsActivity.class);
                    intent.putExtra("TAB_POSITION", 1);
                    startActivity(intent);
                }
            } else {
                callLoginActivity();
            }
        } else if (id == R.id.nav_recommend_anime) {
            Intent intent = new Intent(this, RecommendationActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_chat) {
            if (uid != 0) {
                if(!this.getClass().getSimpleName().equals("ChatActivity")) {
                    Intent intent = new Intent(this, ChatActivity.class);
                    startActivity(intent);
                }
            } else {
                callLoginActivity();
            }
        } else if (id == R.id.nav_settings) {
            Intent i = new Intent(this, SettingActivity.class);
            // Settings is started for a result with request code 1.
            startActivityForResult(i, 1);
        } else if (id == R.id.nav_about) {
            aboutAplicationDialog();
        } else if (id == R.id.nav_login) {
            // Logout deletes the cached avatar, clears the stored user, resets the default
            // preferences BasicTask reads, cancels the chat notification and returns to
            // MainActivity.
            if (uid != 0) {
                imgStor.deleteImg(nick, 'u');

                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putInt(getResources().getString(R.string.uid), 0);
                editor.putString(getResources().getString(R.string.token), "");
                editor.putString(getResources().getString(R.string.nick), "");
                editor.putString(getResources().getString(R.string.avatar), "");
                // commit writes synchronously, so the MainActivity started below already reads a
                // uid of 0.
                editor.commit();

                //GET FROM PREFERENCE and change the stats off all prefs
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BasicMain.this);

                SharedPreferences.Editor editor_p = prefs.edit();
                editor_p.putBoolean("prefSharePosition", false);
                editor_p.putBoolean("prefFindFriendMode", false);
                editor_p.putString("prefFindFriendModeText", "");
                editor_p.putInt("prefChatNotification", 0);
                editor_p.putInt("prefFriendsOnMap", 0);
                editor_p.putInt("prefSearchingFriends", 0);
                editor_p.commit();

                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                // Notification ids are enum ordinals. BasicTask posts with the same ordinal, so
                // this cancel removes exactly that notification.
                notificationManager.cancel(NotificationEnum.NOTIFY_CHAT.ordinal());

                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else {
                callLoginActivity();
            }
        }

        // The drawer is closed after any item. Returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Keeps LoginActivity from opening on top of itself when a login-gated action is used there.
     */
    private void callLoginActivity() {
        if (!this.getClass().getSimpleName().equals("LoginActivity")) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    //TIMER CHECK
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                requestToServer();
            } finally {
                // 100% guarantee that this always happens, even if
                // your update method throws an exception
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * Polling is skipped while logged out and on the two chat screens, though the runnable keeps
     * rescheduling itself. If a request is still running, the tick is skipped. For example, a
     * 20-second request makes the 15-second tick do nothing, and the next one starts at 30
     * seconds.
     */
    private void requestToServer() {
        if(uid != 0 && !(this.getClass().getSimpleName().equals("ChatActivity") ||
            this.getClass().getSimpleName().equals("ChatingActivity"))) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BasicMain.this);
            Boolean sharePos = prefs.getBoolean("prefSharePosition", false);
            // GPS is started only once per resume, when the user has enabled position sharing.
            if(sharePos && gps == null) {
                gps = new GPSLocation(BasicMain.this, false);
                gps.start();
            }
            if(basicTask == null) {
                basicTask = new BasicTask(this);
                basicTask.execute((Void) null);
            }
        }
    }

    /**
     * Being an inner class, the task reads and writes the activity's uid, token, gps, basicTask,
     * fullView and badge directly. Its Boolean result reports whether the request succeeded.
     */
    public class BasicTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private JsonParser jsonParser;
        private Location loc;
        private List<com.galvevia.lists.Notification> notificationsArr;
        /**
         * Preference snapshot taken in onPreExecute. The stored counts are compared against fresh
         * counts to decide what is new.
         */
        private Boolean sharePosition, findFriendMode;
        private String findFriendModeText;
        private int chatNotification, friendOnMapNotification, searchingFriendsNotification,
                prefAround;

        public BasicTask(Context context) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.notificationsArr = new ArrayList<>();
        }

        /**
         * Runs on the UI thread before the background step. prefAround is stored as a string,
         * defaulting to "3", and parsed to whole kilometres.
         */
        @Override
        protected void onPreExecute() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            sharePosition = prefs.getBoolean("prefSharePosition", false);
            findFriendMode = prefs.getBoolean("prefFindFriendMode", false);
            findFriendModeText = prefs.getString("prefFindFriendModeText", "");
            chatNotification = prefs.getInt("prefChatNotification", 0);
            friendOnMapNotification = prefs.getInt("prefFriendsOnMap", 0);
            searchingFriendsNotification = prefs.getInt("prefSearchingFriends", 0);
            prefAround = Integer.parseInt(prefs.getString("prefAround", "3"));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A location is sent only when sharing is on and GPS can deliver one; otherwise
            // myLocation is left out of the request. gps is read once, as onPause may null it
            // meanwhile.
            GPSLocation gpsNow = gps;
            if (sharePosition && gpsNow != null && gpsNow.canGetLocation()) {
                loc = gpsNow.getMyLocation();
            }
            try {
                // request parameters
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getMapCoordinates");
                // The uid and token parameter names come from the same string resources used as
                // preference keys.
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                if (loc != null) {
                    // The position is sent as a single "lat lon" string, for example "48.1 17.1".
                    param.put("myLocation", String.valueOf(loc.getLatitude()+" "+loc.getLongitude()));
                }
                param.put("findFriendsMode", String.valueOf(findFriendMode));
                // The free-text search is URL-encoded as UTF-8 before it goes into the parameter
                // map.
                param.put("findFriendModeText", URLEncoder.encode(findFriendModeText, "UTF-8"));

                // getting JSON string from URL
                notificationsArr = jsonParser.getNotification(
                    context.getResources().getString(R.string.url), param);
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                // Any failure, including the network call, ends as false.
                return false;
            }
            // The request went through, even with nothing to report. onPostExecute updates the
            // notifications only then.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before anything else, so the next tick can start a new task even when this
            // one failed.
            basicTask = null;
            // A failed request says nothing new, so the badge, stored counts and notifications
            // stay.
            if (!success) return;
            // Chat entries are counted plainly. Nearby entries count only within prefAround. For
            // search entries, the last nick is also kept for the singular message text.
            int chatNotCnt = 0;
            int friendsOnMapCnt = 0;
            int searchingFriendsCnt = 0;
            String lastFriendNick = "";
            String lastUserSearchingFriendsNick = "";
            // When the server reported nothing, all counts stay zero and the branches below clear
            // every stored count and notification.
            for(int i = 0; i < notificationsArr.size(); i++) {
                if(notificationsArr.get(i).isMsg()) {
                    chatNotCnt++;
                }
                if(notificationsArr.get(i).isFaround()) {
                    // Each info entry is expected as "lat lon-lat lon": parts[0] is this device's
                    // position, parts[1] the other user's, each split on a space into two numbers.
                    // It is split only on a '-' after a digit, so a minus sign of a coordinate
                    // stays. Entries without such a '-' are skipped; malformed numbers make
                    // parseDouble throw here on the UI thread.
                    String[] parts = notificationsArr.get(i).info.split("(?<=\\d)-");
                    if(parts.length > 1) {
                        String distance= splitLocGetDistance(parts);
                        // The last three characters of the distance string are dropped before
                        // parsing, so it must end in a three-character suffix after the number.
                        // For example, "2.5 km" gives 2.5.
                        double km = Double.parseDouble(distance.substring(0, distance.length()-3));

                        // With prefAround 3, distances of 2.5 and 3.0 count, while 3.2 does not.
                        if(km <= prefAround) {
                            friendsOnMapCnt++;
                            lastFriendNick = notificationsArr.get(i).nick;
                        }
                    }
                }
                if(notificationsArr.get(i).isSearch()) {
                    searchingFriendsCnt++;
                    lastUserSearchingFriendsNick = notificationsArr.get(i).nick;
                }
            }

            // Chat rule: a count of zero hides the badge, stores 0 and cancels the notification.
            // Any change, up or down, shows the badge, a Snackbar and a notification. An unchanged
            // count does nothing, so a steady count is announced only once: stored 2 and now 3
            // alerts, and 3 again stays silent.
            if(chatNotCnt == 0) {
                if(txtViewNotificationCount != null)
                    txtViewNotificationCount.setVisibility(View.GONE);
                editSharedPref(context, "prefChatNotification", 0);
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationEnum.NOTIFY_CHAT.ordinal());
            } else if(chatNotCnt != chatNotification) {
                if(txtViewNotificationCount != null) {
                    txtViewNotificationCount.setText(Integer.toString(chatNotCnt));
                    txtViewNotificationCount.setVisibility(View.VISIBLE);
                }
                // The Snackbar is anchored on the drawer root, so it shows on any subclass screen.
                // Its action opens ChatActivity.
                Snackbar.make(fullView, context.getResources().
                    getString(R.string.have_message, chatNotCnt), Snackbar.LENGTH_LONG)
                    .setAction("Chat", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ChatActivity.class);
                            startActivity(intent);
                        }
                    }).show();

                editSharedPref(context, "prefChatNotification", chatNotCnt);
                Notification.notification(context,
                    context.getResources().getString(R.string.have_message, chatNotCnt),
                    NotificationEnum.NOTIFY_CHAT.ordinal());
            }

            // Nearby rule: zero clears the count, and only an increase over the stored count
            // alerts and stores. Trace: stored 2, then 1 leaves 2 stored, then 2 is silent, then 3
            // alerts.
            if(friendsOnMapCnt == 0) {
                editSharedPref(context, "prefFriendsOnMap", 0);
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal());
            } else if(friendsOnMapCnt > friendOnMapNotification) {
                editSharedPref(context, "prefFriendsOnMap", friendsOnMapCnt);
                String notifText;
                // Exactly one nearby friend gets a message with that friend's nick, and more get a
                // generic plural text.
                if(friendsOnMapCnt == 1)
                    notifText = context.getResources().getString(R.string.friend_around, lastFriendNick);
                else
                    notifText = context.getResources().getString(R.string.friends_around);

                Notification.notification(context, notifText,
                        NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal());
                Snackbar.make(fullView, notifText, Snackbar.LENGTH_LONG)
                    .setAction("Mapa", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("TAB_POSITION", 0);
                            context.startActivity(intent);
                        }
                    }).show();
            }

            // Same rule as nearby friends: zero clears, and only a rise above the stored count
            // stores and alerts.
            if(searchingFriendsCnt == 0) {
                editSharedPref(context, "prefSearchingFriends", 0);
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal());
            } else if(searchingFriendsCnt > searchingFriendsNotification) {
                editSharedPref(context, "prefSearchingFriends", searchingFriendsCnt);
                String notifText;
                // A single searching user is named by nick, and several get the plural text.
                if(searchingFriendsCnt == 1)
                    notifText = context.getResources().
                        getString(R.string.user_finding_friends, lastUserSearchingFriendsNick);
                else
                    notifText = context.getResources().getString(R.string.users_finding_friends);

                Notification.notification(context, notifText,
                        NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal());
                Snackbar.make(fullView, notifText, Snackbar.LENGTH_LONG)
                    .setAction("Mapa", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("TAB_POSITION", 0);
                            context.startActivity(intent);
                        }
                    }).show();
            }
        }

        /**
         * Each half is split on a single space into latitude and longitude. For example, "48.1
         * 17.1" and "48.2 17.3" give the two points passed to the distance helper.
         */
        private String splitLocGetDistance(String[] parts) {
            String[] myLoc = parts[0].split(" ");
            String[] uLoc = parts[1].split(" ");

            new GPSLocation(context, true);
            return GPSLocation.getDistanceFromCurrentPositionString(
                    Double.parseDouble(myLoc[0]), Double.parseDouble(myLoc[1]),
                    Double.parseDouble(uLoc[0]), Double.parseDouble(uLoc[1]), true);
        }
    }

    @Override
    public void onPause() {
        // Pausing stops further ticks. Dropping gps makes the next resume create a new one when
        // sharing is on.
        super.onPause();
        stopRepeatingMapTask();
        gps = null;

        // Starts the background service when another app has come to the front.
        isApplicationBroughtToBackground(this);

        // Only a task in the RUNNING state is cancelled.
        if(basicTask != null && basicTask.getStatus() == AsyncTask.Status.RUNNING) {
            basicTask.cancel(true);
            // a cancelled task never reaches onPostExecute, so release it here
            basicTask = null;
        }
    }

    /**
     * Looks at the top activity of the most recent task. If it belongs to another package, it
     * resets "counter" in default preferences, starts ServiceTask and returns true.
     */
    private boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BasicMain.this);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("counter", 0);
                editor.commit();

                startService(new Intent(getBaseContext(), ServiceTask.class));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // Coming to the front hands work back from the service to this activity's polling.
        super.onResume();
        //stop service
        stopService(new Intent(getBaseContext(), ServiceTask.class));
        // Cancel any pending alarms.
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        // A PendingIntent built with the same intent and request code 0 matches the one scheduled
        // for ServiceTask, which lets the alarm cancel it.
        alarm.cancel( PendingIntent.getService(this, 0, new Intent( this, ServiceTask.class ), 0 ) );

        // The first poll happens immediately on resume, and later polls come every mInterval.
        startRepeatingMapTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Same cleanup as onPause. basicTask is not cleared because the activity is ending.
        stopRepeatingMapTask();
        gps = null;

        if(basicTask != null && basicTask.getStatus() == AsyncTask.Status.RUNNING) {
            basicTask.cancel(true);
        }
    }

    /**
     * Calls run directly rather than posting it. Each start should be paired with a stop, or two
     * self-reposting chains would poll in parallel.
     */
    void startRepeatingMapTask() {
        mStatusChecker.run();
    }

    void stopRepeatingMapTask() {
        // Removes the pending repost. Since this runs on the same UI thread as the runnable, no
        // tick is mid-run at this point.
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Shows the about dialog with a single dismiss button.
     */
    public void aboutAplicationDialog() {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View Viewlayout = inflater.inflate(R.layout.dialog_about,
                (ViewGroup) this.findViewById(R.id.layout_dialog));

        popDialog.setView(Viewlayout);

        popDialog.setPositiveButton( getResources().getString(R.string.continue_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        final AlertDialog dialog = popDialog.create();

        // The button color is set in onShow because the dialog's buttons exist only after it is
        // shown.
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                        getResources().getColor(R.color.alertDialogButton));
            }
        });
        dialog.show();
    }

    /**
     * commit writes synchronously, so the next onPreExecute and onCreateOptionsMenu see the new
     * count.
     */
    private void editSharedPref(Context context, String preferenceName, int value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(preferenceName, value);
        editor.commit();
    }
}
