/*
 * Builds the signed-in home screen: an auto-swiping news slider, online friends, notifications,
 * and anime lists for watching, recommended and coming titles. MainActivityTask runs on create and
 * on every resume. It fetches the anime lists and new news, stores the news in SQLite, and fills
 * the slider from there. For a logged-in uid, a Handler-driven loop starts MainActivityUpdateTask
 * every ten seconds to refresh online friends and notifications. The two tasks publish their
 * results through shared activity fields that their constructors reset and their onPostExecute
 * reads. Only one update task may be pending at once, and onPause and onDestroy stop the loop.
 */
package com.galvevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.database.NewsSQLite;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;
import com.galvevia.lists.ImgSliderAdapter;
import com.galvevia.lists.News;
import com.galvevia.lists.NotificationAdapter;
import com.galvevia.lists.User;
import com.galvevia.lists.UserAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BasicMain {

    private String res = "aa";
    /**
     * Logged-in user id read from the "com.galvevia" preferences. A value of 0 means no login,
     * which turns off polling and the watching request.
     */
    private int uid;
    private String token;

    /**
     * The three slider fields are static, so they belong to the class rather than to one activity
     * instance. The auto-swipe runnable and the page listener share the current-page counter.
     */
    private static ViewPager sliderPager;
    private static int sliderPagerCurrentPage = 0;
    private static int SLIDER_NUM_PAGES = 0;

    private TextView onlineFriendsTv;
    private TextView animeListWatchingTv, animeListRecommendedTv, animeListCommingTv;
    private TextView emptyNotifyList, notificationTv;

    private ListView lv, lv2, lv3, lv4, lv5, lv6;
    private ImageView animeListRecommendedIv, animeListCommingIv;

    private UserAdapter onlineUserAd;
    private NotificationAdapter notifyAd;

    private List<Anime> animeArray;
    private List<com.galvevia.lists.Notification> notifyArray;

    private CirclePageIndicator circlePageIndicator;

    private List<News> newsArray;
    private View includedLayout, includedLayout2, includedLayout3, includedLayout4, includedLayout5;
    private List<User> userArray;
    public JsonParser jsonParser;
    private MainActivityTask mainActivityTask = null;
    private MainActivityUpdateTask mainActivityUpdateTask = null;
    private Handler mHandler;
    /**
     * Polling period in milliseconds: 10 * 1000 gives one update attempt every 10 seconds.
     */
    private int mInterval = 10 * 1000;
    /**
     * Radius in whole kilometres for location notifications. It is parsed from the string
     * preference "prefAround" in onResume, defaulting to "3".
     */
    private int kmAround;

    private List<Anime> animeRecommendedArray;
    private List<Anime> animeCommingArray;
    private LinearLayout loading;
    private Timer swipeTimer;

    private Handler handlerSlider = null;
    /**
     * Highest news id already in the local database. It is sent with the news request so that only
     * newer items come back.
     */
    private long lastNewsId = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.index_page);

        loading = (LinearLayout) findViewById(R.id.loading_progress_layout);

        // Each list section inflates the same included layout, so its title, list and "more" views
        // are looked up inside the include, not in the activity.
        includedLayout = findViewById(R.id.id_of_online_friends);
        onlineFriendsTv = (TextView) includedLayout.findViewById(R.id.list_name);
        onlineFriendsTv.setText(getResources().getString(R.string.friends_online));
        lv = (ListView) includedLayout.findViewById(R.id.list);
        // The online-friends header and list stay hidden until an update task reports at least one
        // friend online.
        onlineFriendsTv.setVisibility(View.GONE);
        lv.setVisibility(View.GONE);


        includedLayout2 = findViewById(R.id.id_of_anime_watching_list);
        animeListWatchingTv = (TextView) includedLayout2.findViewById(R.id.list_name);
        animeListWatchingTv.setText(getResources().getString(R.string.watching));
        lv2 = (ListView) includedLayout2.findViewById(R.id.list);


        includedLayout3 = findViewById(R.id.id_notification);
        notificationTv = (TextView) includedLayout3.findViewById(R.id.list_name);
        notificationTv.setText(getResources().getString(R.string.notification));
        // The notification header is likewise hidden until parsed notifications exist.
        notificationTv.setVisibility(View.GONE);


        emptyNotifyList = (TextView) includedLayout3.findViewById(R.id.empty_list);
        emptyNotifyList.setText(getResources().getString(R.string.no_notification));



        lv3 = (ListView) includedLayout3.findViewById(R.id.list);

        includedLayout4 = findViewById(R.id.id_of_anime_recommended_list);
        animeListRecommendedTv = (TextView) includedLayout4.findViewById(R.id.list_name);
        animeListRecommendedIv = (ImageView) includedLayout4.findViewById(R.id.list_more);
        animeListRecommendedTv.setText(getResources().getString(R.string.recommended));


        View foldpane_title_container = includedLayout4.findViewById(R.id.list_title_container);
        foldpane_title_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), RecommendationActivity.class);
                view.getContext().startActivity(intent);
            }
        });
        lv4 = (ListView) includedLayout4.findViewById(R.id.list);

        includedLayout5 = findViewById(R.id.id_of_anime_comming_list);
        animeListCommingTv = (TextView) includedLayout5.findViewById(R.id.list_name);
        animeListCommingIv = (ImageView) includedLayout5.findViewById(R.id.list_more);
        animeListCommingTv.setText(getResources().getString(R.string.now_comming));
        lv5 = (ListView) includedLayout5.findViewById(R.id.list);



        View foldpane_title_container2 = includedLayout5.findViewById(R.id.list_title_container);
        // Same target as the recommended header, but with TAB_POSITION 1 added to the intent. The
        // recommended header sends no extra.
        foldpane_title_container2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(view.getContext(), RecommendationActivity.class);
                intent.putExtra("TAB_POSITION", 1);
                view.getContext().startActivity(intent);
            }
        });


        // The login state lives in a private preferences file, separate from the default
        // preferences that hold user settings.
        SharedPreferences sharedPref = getSharedPreferences("com.galvevia", Context.MODE_PRIVATE);
        uid = sharedPref.getInt("uid", 0);
        token = sharedPref.getString("token", "");

        String nick = sharedPref.getString("nick", "");

        NewsSQLite newsDB =  new NewsSQLite(this);
        // The max id is read once here. News stored later by MainActivityTask does not update it
        // during this activity's life.
        lastNewsId = newsDB.getMaxNewsId();
        newsDB.close();

        jsonParser = new JsonParser(this);
        mainActivityTask = new MainActivityTask(this);
        // The first content load starts right away. onResume, which follows onCreate, starts
        // another one.
        mainActivityTask.execute((Void) null);

        mHandler = new Handler();
        startRepeatingTask();

        TextView textView = (TextView) findViewById(R.id.index_text);
        textView.setText(res);
        textView.setVisibility(View.GONE);

        textView = (TextView) findViewById(R.id.pref);
        textView.setVisibility(View.GONE);

        // The slider is only prepared here. It gets an adapter and its timer once MainActivityTask
        // returns news.
        initSlider();
    }

    private void initSlider() {
        sliderPager = (ViewPager) findViewById(R.id.pager);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        // The listener is set on the indicator, which forwards the pager's page changes. Each
        // selected page, whether swiped by hand or chosen by auto-swipe, is stored in the shared
        // counter that the auto-swipe resumes from.
        circlePageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int pos, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageSelected(int pos) {
                sliderPagerCurrentPage = pos;
            }
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        final float density = getResources().getDisplayMetrics().density;
        // The dot radius is 5 dp converted to pixels, for example 10 px at density 2.0.
        circlePageIndicator.setRadius(5 * density);
    }

    /**
     * One polling tick starts a new update task only when none is pending. The task's
     * onPostExecute clears the field, so a slow request makes later ticks skip rather than
     * overlap.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {

                if(mainActivityUpdateTask == null)
                {
                    mainActivityUpdateTask = new MainActivityUpdateTask(MainActivity.this);
                    mainActivityUpdateTask.execute((Void) null);
                }

            } finally {
                // always reschedule, even if starting the update throws
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * With a logged-in uid, the first tick runs at once on the calling thread and then repeats
     * through mHandler. Otherwise only the notification header is hidden.
     */
    void startRepeatingTask() {
        if (uid > 0) {
            mStatusChecker.run();
        } else {
            notificationTv.setVisibility(View.GONE);
        }

    }

    void stopRepeatingTask() {
        // Removes every pending tick of the polling loop. A task already running is left to the
        // callers to cancel.
        mHandler.removeCallbacks(mStatusChecker);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        stopRepeatingTask();
        // The slider's timer thread would otherwise keep ticking for this destroyed activity.
        if (swipeTimer != null) swipeTimer.cancel();
        if (mainActivityUpdateTask != null && mainActivityUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            mainActivityUpdateTask.cancel(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        stopRepeatingTask();
        if (mainActivityUpdateTask != null && mainActivityUpdateTask.getStatus() == AsyncTask.Status.RUNNING) {
            mainActivityUpdateTask.cancel(true);
            // a cancelled task never reaches onPostExecute, so release it here for onResume's update
            mainActivityUpdateTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The setting is re-read on each resume, so a changed radius takes effect in the next
        // notification parse. Integer.parseInt throws on a value that is not a whole number.
        kmAround = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("prefAround", "3"));
        // A new task is created on every resume because an AsyncTask instance can execute only
        // once.
        mainActivityTask = new MainActivityTask(this);
        mainActivityTask.execute((Void) null);
        startRepeatingTask();
        // Resets the auto-swipe so its next tick shows the first news page.
        sliderPagerCurrentPage = 0;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        SharedPreferences sharedPref = getSharedPreferences("com.galvevia", Context.MODE_PRIVATE);

        // Login data is re-read because the user may have logged in or out in another activity
        // while this one was stopped.
        uid = sharedPref.getInt("uid", 0);
        token = sharedPref.getString("token", "");
        String nick = sharedPref.getString("nick", "");


        // Only a logged-in user gets the changed menu: the login item becomes a logout item, and
        // the header shows the nick and an avatar loaded from a URL built from the nick.
        if (uid != 0) {
            NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
            MenuItem nav_login = navigationView.getMenu().findItem(R.id.nav_login);
            nav_login.setTitle(getResources().getString(R.string.nav_logout));
            View menuHeaderView = navigationView.getHeaderView(0);
            TextView menu_header_nick = (TextView) menuHeaderView.findViewById(R.id.menu_header_nick);

            menu_header_nick.setText(nick);
            menuHeaderView.setVisibility(View.VISIBLE);

            ImageView imageViewImg = (ImageView) menuHeaderView.findViewById(R.id.imageView);
            ImageStorage imgStor = new ImageStorage(this);

            imgStor.setImg("http://avatars.example/avatar/"+nick+".jpg", imageViewImg, nick, 'u', true);
        }
        // Polling is restarted so that a login made elsewhere starts the notification loop.
        startRepeatingTask();

    }

    /**
     * Fills the given view with a text dump of five user settings from the default preferences.
     * Each missing key shows its default, for example "prefAround: 3".
     */
    private void showUserSettings(TextView settingsTextView) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        String sharePosition = "\n prefSharePosition: " +
                sharedPrefs.getBoolean("prefSharePosition", false);

        String findFriendMode = "\n prefFindFriendMode:" +
                sharedPrefs.getBoolean("prefFindFriendMode", false);

        String findFriendModeText = "\n prefFindFriendModeText: " +
                sharedPrefs.getString("prefFindFriendModeText", "NULL");

        String around = "\n prefAround: " +
                sharedPrefs.getString("prefAround", "3");

        String animeLastId = "\n prefAnimeLastId: " +
                sharedPrefs.getString("prefAnimeLastId", "");


        settingsTextView.setText(sharePosition + findFriendMode + findFriendModeText + around + animeLastId);
    }

    /**
     * Filters server notifications into the list shown to the user. Entries of type "search" stay
     * only when within kmAround, with their info rewritten to a message containing the distance.
     * All "faround" entries are folded into at most one entry, appended after the others. Any
     * other type is kept unchanged. The kept objects are the same instances as in notifArr, so
     * their title and info are changed in place.
     */
    protected List<com.galvevia.lists.Notification> parseLoactionNotification(List<com.galvevia.lists.Notification> notifArr) {
        List<com.galvevia.lists.Notification> notificationArray = new ArrayList<com.galvevia.lists.Notification>();

        int counterFriendsAround = 0;
        String distance, lastFriendDistance="";
        int lastFriendsAroundIndex = 0;

        for (int i = 0; i < notifArr.size(); i++) {


            if (notifArr.get(i).type.equals("search"))
            {

                // info holds two "lat lon" pairs joined by '-', split only on a '-' after a digit
                // so that a minus sign of a coordinate stays. With fewer than two pieces the entry
                // is dropped.
                String[] parts = notifArr.get(i).info.split("(?<=\\d)-");

                if (parts.length > 1)
                {
                    distance = splitLocGetDistance(parts);


                    // The last three characters of the distance string are cut off before parsing,
                    // so a result such as "2.5 km" gives 2.5. The remainder must parse as a double
                    // or the update task's UI code throws.
                    double km = Double.parseDouble(distance.substring(0, distance.length() - 3));
                    if(km <= kmAround)
                    {
                        notifArr.get(i).info = getResources().getString(R.string.user_finding_friends2, distance);
                        notificationArray.add(notifArr.get(i));
                    }
                }
            }
            else if(notifArr.get(i).type.equals("faround"))
            {
                String[] parts = notifArr.get(i).info.split("(?<=\\d)-");


                if (parts.length > 1)
                {
                    distance = splitLocGetDistance(parts);
                    double km = Double.parseDouble(distance.substring(0, distance.length() - 3));
                    if(km <= kmAround)            {
                        // Only the count, the index and the distance of the last in-range friend
                        // are kept. For in-range entries at indices 2, 5 and 7, entry 7 is reused
                        // with a count of 3.
                        counterFriendsAround++;
                        lastFriendsAroundIndex = i;
                        lastFriendDistance = distance;
                    }
                }
            }
            else
            {
                notificationArray.add(notifArr.get(i));
            }
        }
        if(counterFriendsAround > 1)
        {
            // For two or more friends, the summary text holds the count and picks a plural word
            // form by whether the count is above 4.
            notifArr.get(lastFriendsAroundIndex).info = "Ve tvém okolí jsou " + counterFriendsAround + (counterFriendsAround > 4 ? " přátel" : " přátelé");
            notificationArray.add(notifArr.get(lastFriendsAroundIndex));
        }
        else if(counterFriendsAround == 1)
        {
            // A single friend gets a title with that friend's nick and an info line with the
            // distance taken from that same entry.
            notifArr.get(lastFriendsAroundIndex).title = getResources().getString(R.string.friend_around, notifArr.get(lastFriendsAroundIndex).nick);
            notifArr.get(lastFriendsAroundIndex).info = getResources().getString(R.string.friends_around2, lastFriendDistance);

            notificationArray.add(notifArr.get(lastFriendsAroundIndex));
        }

        return notificationArray;

    }

    /**
     * Reads two "lat lon" pairs from parts[0] and parts[1], splitting each on a space. It returns
     * the distance between them as formatted by GPSLocation. A piece without a space, or one that
     * is not numeric, throws.
     */
    private String splitLocGetDistance(String [] parts)
    {
        String[] myLoc = parts[0].split(" ");
        String[] uLoc = parts[1].split(" ");
        new GPSLocation(this, false);

        return GPSLocation.getDistanceFromCurrentPositionString(Double.parseDouble(myLoc[0]), Double.parseDouble(myLoc[1]), Double.parseDouble(uLoc[0]), Double.parseDouble(uLoc[1]), true);

    }

    /**
     * Refreshes online friends and notifications for the logged-in user. Each run is started by
     * mStatusChecker and clears mainActivityUpdateTask when it finishes.
     */
    private class MainActivityUpdateTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private Boolean connection;

        public MainActivityUpdateTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);

            // The shared result lists are reset when the task is created on the UI thread. A
            // request that fails leaves them empty for that round.
            userArray  = new ArrayList<User>();
            notifyArray = new ArrayList<com.galvevia.lists.Notification>();
        }


        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // With no login, the task reports failure at once and sends no request.
                if(uid == 0){return false;}
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "friendsOnline");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                // The two requests run in sequence with the same uid and token. An exception in
                // the first skips the notification request, and the task returns false.
                userArray = jsonParser.getUserList(getResources().getString(R.string.url),param, false);

                param = new HashMap<String, String>();
                param.put("action", "getNotify");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                notifyArray = jsonParser.getNotification(getResources().getString(R.string.url), param);

            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field lets the next polling tick start a new task. It happens before
            // the success check, so failed runs release it too.
            mainActivityUpdateTask = null;

            if (success) {

                //online users

                if(userArray.size() > 0){
                    // The adapter is created once and later refilled, so the ListView keeps the
                    // same adapter between polls.
                    if(onlineUserAd == null)
                    {
                        onlineUserAd = new UserAdapter(context, R.layout.user_list_item, userArray);
                        lv.setAdapter(onlineUserAd);
                    }
                    else
                    {
                        onlineUserAd.refill(userArray);

                    }


                    // The list height is recomputed after each fill, because the list sits inside
                    // a scrolling page together with the other sections.
                    ListUtils.setDynamicHeight(lv);
                    onlineFriendsTv.setVisibility(View.VISIBLE);
                    lv.setVisibility(View.VISIBLE);
                }
                else
                {
                    onlineFriendsTv.setVisibility(View.GONE);
                    lv.setVisibility(View.GONE);
                }

                //notifications
                if(notifyArray.size() > 0){
                    // The header and list are shown only if filtering by distance and type leaves
                    // entries. When raw notifications exist, the empty-list text is hidden either
                    // way.
                    List<com.galvevia.lists.Notification> newnotifyArray = parseLoactionNotification(notifyArray);
                    if (newnotifyArray.size() != 0) {
                        notificationTv.setVisibility(View.VISIBLE);
                        lv3.setVisibility(View.VISIBLE);
                    } else {
                        notificationTv.setVisibility(View.GONE);
                        lv3.setVisibility(View.GONE);
                    }

                    emptyNotifyList.setVisibility(View.GONE);
                    if (notifyAd == null) {
                        notifyAd = new NotificationAdapter(context, R.layout.action_list_item, newnotifyArray);
                        lv3.setAdapter(notifyAd);
                    } else {
                        notifyAd.refill(newnotifyArray);

                    }
                    ListUtils.setDynamicHeight(lv3);
                }
                else
                {
                    notificationTv.setVisibility(View.GONE);
                    lv3.setVisibility(View.GONE);

                }
            }

            // A uid of 0, set at the start or zeroed by a refused login, hides both lists whatever
            // the result was.
            if(uid == 0)
            {
                lv3.setVisibility(View.GONE);
                lv.setVisibility(View.GONE);
            }
        }
    }



    /**
     * Loads the home content once per create or resume. It checks the stored login, fetches the
     * recommended, watching, news and coming lists, then builds the UI and the news slider on the
     * main thread.
     */
    private class MainActivityTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private SharedPreferences sharedPrefs;
        private boolean loginRefused;

        public MainActivityTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);
            // The constructor empties the shared lists, so a request that throws leaves its list,
            // and every later one, empty.
            animeArray = new ArrayList<Anime>();
            animeRecommendedArray = new ArrayList<Anime>();
            animeCommingArray =  new ArrayList<Anime>();
            newsArray =  new ArrayList<News>();
        }


        @Override
        protected void onPreExecute() {

            // The default preferences are read here on the UI thread, before doInBackground reads
            // prefAnimeLastId from them.
            sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // A stored login that the server refuses is cleared by checkLogin, which must run
                // off the UI thread; the home then starts again logged out.
                if (uid != 0 && !jsonParser.checkLogin(context) && sharedPref.getInt("uid", 0) == 0) {
                    // uid is zeroed only when the check fails and the stored uid is already 0. The
                    // later requests in this run then go out as uid 0, and the watching list is
                    // not fetched.
                    uid = 0;
                    loginRefused = true;
                }
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "homeRecommended");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("prefAnimeLastId", sharedPrefs.getString("prefAnimeLastId", ""));
                // The requests run in a fixed order: recommended, watching (logged in only), news,
                // then coming. Any exception stops the rest and returns false, so no list is
                // drawn.
                animeRecommendedArray = jsonParser.getAnimeList(getResources().getString(R.string.url),param, false);

                if(uid != 0)
                {
                    param = new HashMap<String, String>();
                    param.put("action", "watching");
                    param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                    param.put(context.getResources().getString(R.string.token), token);

                    animeArray = jsonParser.getAnimeList(getResources().getString(R.string.url), param, false);
                }

                param = new HashMap<String, String>();
                param.put("action", "news");
                // Only news newer than lastNewsId is requested. The final argument to getNewsList
                // differs from the other list calls.
                param.put("lastNewsId", String.valueOf(lastNewsId));
                newsArray = jsonParser.getNewsList(getResources().getString(R.string.url),param, true);


                param = new HashMap<String, String>();
                param.put("action", "getHomeCommingAnime");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                animeCommingArray = jsonParser.getAnimeList(getResources().getString(R.string.url), param, false);


            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mainActivityTask = null;
            // A refused login restarts this activity with CLEAR_TOP, and none of the fetched lists
            // are drawn.
            if (loginRefused) {
                Intent intent = new Intent(context, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return;
            }


            Log.w("test", " " + animeRecommendedArray.size());

            if (success) {
                List<Anime> newAnimeArray = new ArrayList<Anime>();
                // The watching section shows only anime whose animeListState is 'r'. A logged-out
                // user has an empty animeArray, so the section stays hidden.
                for (int i = 0; i < animeArray.size(); i++) {
                    if (animeArray.get(i).animeListState == 'r')
                        newAnimeArray.add(animeArray.get(i));
                }
                // Each section shows its header, its "more" icon where it has one, and its list
                // only when its array is not empty, and hides them otherwise.
                if(animeRecommendedArray.size() > 0){
                    lv4.setAdapter(new AnimeAdapter(context, R.layout.anime_list_item, animeRecommendedArray));
                    ListUtils.setDynamicHeight(lv4);

                    animeListRecommendedTv.setVisibility(View.VISIBLE);
                    animeListRecommendedIv.setVisibility(View.VISIBLE);
                    lv4.setVisibility(View.VISIBLE);
                }
                else
                {
                    animeListRecommendedTv.setVisibility(View.GONE);
                    animeListRecommendedIv.setVisibility(View.GONE);
                    lv4.setVisibility(View.GONE);
                }

                if(newAnimeArray.size() > 0){
                    lv2.setAdapter(new AnimeAdapter(context, R.layout.anime_list_item, newAnimeArray));
                    ListUtils.setDynamicHeight(lv2);
                    TextView emptyList = (TextView) includedLayout2.findViewById(R.id.empty_list);
                    emptyList.setVisibility(View.GONE);

                    animeListWatchingTv.setVisibility(View.VISIBLE);
                    lv2.setVisibility(View.VISIBLE);
                }
                else
                {
                    animeListWatchingTv.setVisibility(View.GONE);
                    lv2.setVisibility(View.GONE);

                }

                if(animeCommingArray.size() > 0){

                    lv5.setAdapter(new AnimeAdapter(context, R.layout.anime_list_item, animeCommingArray));
                    ListUtils.setDynamicHeight(lv5);

                    animeListCommingTv.setVisibility(View.VISIBLE);
                    animeListCommingIv.setVisibility(View.VISIBLE);
                    lv5.setVisibility(View.VISIBLE);
                }
                else
                {
                    animeListCommingTv.setVisibility(View.GONE);
                    animeListCommingIv.setVisibility(View.GONE);
                    lv5.setVisibility(View.GONE);
                }

                // New news items are saved to SQLite first. The slider always reads back from the
                // database, so stored news still appears when no new items arrived.
                if(newsArray != null){
                    if(newsArray.size() > 0)
                    {
                        NewsSQLite newsDBi =  new NewsSQLite(context);
                    for (int i = 0; i < newsArray.size(); i++) {
                        News n = newsArray.get(i);
                        newsDBi.insertNews(n.id, n.title, n.text, n.cover, n.date, n.url);

                    }
                        newsDBi.close();
                    }

                }

                NewsSQLite newsDB =  new NewsSQLite(context);
                // getFourNews supplies the slider's pages. Each row is copied out before the
                // cursor and database are closed.
                Cursor newsFromDB = newsDB.getFourNews();
                List<News> newsDBArray = new ArrayList<News>();

                newsFromDB.moveToFirst();
                while (!newsFromDB.isAfterLast()) {
                    String id = newsFromDB.getString(newsFromDB.getColumnIndex("id"));
                    String title = newsFromDB.getString(newsFromDB.getColumnIndex("title"));
                    String text = newsFromDB.getString(newsFromDB.getColumnIndex("text"));
                    String date = newsFromDB.getString(newsFromDB.getColumnIndex("date"));
                    String url = newsFromDB.getString(newsFromDB.getColumnIndex("url"));
                    String cover = newsFromDB.getString(newsFromDB.getColumnIndex("cover"));

                    // The News constructor takes cover, date, title, text, url, id, which is a
                    // different order from the one insertNews uses.
                    newsDBArray.add(new News(cover,date, title, text, url, id));
                    newsFromDB.moveToNext();

                }
                newsFromDB.close();
                newsDB.close();

                if(newsDBArray.size() > 0)
                {

                    sliderPager.setAdapter(new ImgSliderAdapter(MainActivity.this, newsDBArray));
                    circlePageIndicator.setViewPager(sliderPager);
                    // The page count bounds the auto-swipe counter. With four rows, pages 0 to 3
                    // cycle.
                    SLIDER_NUM_PAGES = newsDBArray.size();

                    // The handler and timer are set up only once per activity. Later resumes
                    // replace just the adapter and the page count.
                    if(handlerSlider == null){

                        handlerSlider = new Handler();
                        final Runnable Update = new Runnable() {
                            public void run() {
                                // Wraps the auto-swipe counter. With four news pages it shows
                                // pages 0, 1, 2 and 3, then returns to 0. The counter advances
                                // after setCurrentItem, whose onPageSelected sets it to the page
                                // shown. When the user swipes by hand, onPageSelected also
                                // overwrites the counter.
                                if (sliderPagerCurrentPage == SLIDER_NUM_PAGES) {sliderPagerCurrentPage = 0;}
                                sliderPager.setCurrentItem(sliderPagerCurrentPage, true);
                                sliderPagerCurrentPage++;
                            }
                        };
                        // The TimerTask runs on the timer's own thread and only posts Update to
                        // handlerSlider. The page change itself then runs on the main thread,
                        // where views may be changed. It starts after 5000 ms and repeats every
                        // 5000 ms.
                        swipeTimer = new Timer();
                        swipeTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handlerSlider.post(Update);
                            }
                        }, 5000, 5000);
                    }
                }

                // The loading overlay is hidden only after a successful load. A failed load leaves
                // it showing.
                loading.setVisibility(View.GONE);

            }
        }
    }
}
