/*
 * Polls the server for notifications in the background, optionally sending the device position,
 * and posts or cancels three system notifications from the result. Each onStartCommand reloads uid
 * and token, starts one BasicTask if none is in flight, and sets a one-shot alarm that starts the
 * service again after mInterval, so polling repeats as a chain of alarms. BasicTask copies
 * settings on the main thread, sends the request in doInBackground, and in onPostExecute compares
 * the counts it finds with counts stored in preferences. basicTask is cleared in onPostExecute,
 * and counter persists in the default preferences.
 */
package com.galvevia.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galvevia.GPSLocation;
import com.galvevia.JsonParser;
import com.galvevia.R;
import com.galvevia.lists.Notification;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceTask extends Service {

    /**
     * Delay in ms until the next start. It is only ever raised to 120000 on a mobile connection
     * and never set back, so this instance keeps the longer delay from then on.
     */
    private int mInterval = 60000; // 60 seconds by default, can be changed later
    private Handler mHandler;
    private GPSLocation gps;
    private int uid;
    private String token;
    /**
     * Number of requests sent with a location, loaded from and saved to the counter preference;
     * the find-friend fields go out only while it is below 2.
     */
    private int counter = 0;
    private BasicTask basicTask;
    private JsonParser jsonParser;

    public ServiceTask() {

        mHandler = new Handler();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; nothing can bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // These are read on each start, so a login or logout between runs is picked up. uid 0
        // stands for no user and makes requestToServer do nothing.
        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");
        jsonParser = new JsonParser(this);
        if(jsonParser.connectionType().equals("MOBILE"))
            mInterval = 120000;

        requestToServer();

        AlarmManager alarm = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // set is one-shot, so the next run exists only because each start schedules it. Reusing
        // the same PendingIntent replaces any alarm still pending instead of adding another. On a
        // MOBILE connection the next start is about 120 s away; otherwise it is 60 s.
        alarm.set(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + mInterval,
                PendingIntent.getService(this, 0, new Intent(this, ServiceTask.class),0));

        // Asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so no notifications are
        // posted after the service is gone.
        if (basicTask != null && basicTask.getStatus() == AsyncTask.Status.RUNNING) {
            basicTask.cancel(true);
        }
    }

    private void requestToServer(){
        if(uid != 0 && !this.getClass().getSimpleName().equals("ChatActivity") && !this.getClass().getSimpleName().equals("ChatingActivity")) {
            Boolean sharePos = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("prefSharePosition", false);
            // The GPS tracker is created and started once per service instance, only when position
            // sharing is on, and is reused by later runs.
            if(sharePos && gps == null){
                gps = new GPSLocation(this, true);
                gps.start();
            }
            // basicTask is non-null while a request is in flight, so an alarm arriving then starts
            // no second request; onPostExecute clears it.
            if(basicTask == null){
                basicTask = new BasicTask(this);
                basicTask.execute((Void) null);
            }
        }
    }

    private void editSharedPref(Context context, String preferenceName, int value){

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(preferenceName, value);
        editor.commit();
    }

    /**
     * One poll round. It reads the outer service's uid, token, gps, counter and jsonParser. A new
     * instance is needed for each round because an AsyncTask can run only once.
     */
    public class BasicTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private List<Notification> notificationsArr;
        private Location loc;
        private Boolean sharePosition;
        private Boolean sharePositionAppActive;
        private Boolean findFriendMode;
        private String findFriendModeText;
        private int chatNotification;
        private int friendOnMapNotification;
        private int searchingFriendsNotification;
        private int prefAround;

        public BasicTask(Context context) {
            this.context = context;
            notificationsArr = new ArrayList<Notification>();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and copies every setting the round
            // needs, so changes made in the meantime wait for the next round.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            sharePosition = sharedPrefs.getBoolean("prefSharePosition", false);
            sharePositionAppActive = sharedPrefs.getBoolean("prefSharePositionAppActive", true);
            findFriendMode = sharedPrefs.getBoolean("prefFindFriendMode", false);
            findFriendModeText = sharedPrefs.getString("prefFindFriendModeText", "");
            chatNotification = sharedPrefs.getInt("prefChatNotification", 0);
            friendOnMapNotification = sharedPrefs.getInt("prefFriendsOnMap", 0);
            searchingFriendsNotification = sharedPrefs.getInt("prefSearchingFriends", 0);
            // The radius setting is stored as text, so "3" means 3 km; a value that is not an
            // integer throws here.
            prefAround = Integer.parseInt(sharedPrefs.getString("prefAround", "3"));
            counter = sharedPrefs.getInt("counter", 0);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A position is read only when sharing is on, prefSharePositionAppActive is off, and
            // the tracker exists and can locate. Otherwise loc stays null and the request carries
            // no position.
            if(sharePosition){
                if(!sharePositionAppActive) {
                    if (gps != null) {
                        if (gps.canGetLocation()) {
                            loc = gps.getMyLocation();
                            Log.w("Pozice", String.valueOf(loc.getLatitude() + " " + loc.getLongitude()));
                        }
                    }
                }
            }

            try{
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getMapCoordinates");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                if(loc != null){
                    param.put("myLocation", String.valueOf(loc.getLatitude() + " " + loc.getLongitude()));
                    // With counter at 0 or 1, the find-friend flag and the URL-encoded text are
                    // added; from 2 on they are left out, so the third located request sends the
                    // position without them. The incremented counter is saved at once, so a
                    // service restart keeps it.
                    if(counter < 2){
                        param.put("findFriendsMode", String.valueOf(findFriendMode));
                        param.put("findFriendModeText", URLEncoder.encode(findFriendModeText, "UTF-8"));
                    }
                    counter++;
                    editSharedPref(context, "counter", counter);
                }

                notificationsArr = jsonParser.getNotification(getResources().getString(R.string.url), param);
            }
            catch(Exception ex){
                Log.d("Exception", String.valueOf(ex.getLocalizedMessage()));
                return false;
            }

            // The request went through, even with nothing to report. onPostExecute updates the
            // notifications only then.
            return true;

        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, even on failure, so the next start can launch a new round.
            basicTask = null;
            // A failed request says nothing new, so the stored counts and notifications stay.
            if (!success) return;

            int chatNotCnt = 0;
            int friendsOnMapCnt = 0;
            int searchingFriendsCnt = 0;
            String lastFriendNick = "";
            String lastUserSearchingFriendsNick = "";

            // One entry can add to more than one count, since the three checks are independent.
            for(int i = 0; i < notificationsArr.size(); i++){
                if(notificationsArr.get(i).isMsg() == true){
                    chatNotCnt++;
                }
                if(notificationsArr.get(i).isFaround() == true){
                    // info is expected as "lat lon-lat lon", holding the own position first and
                    // then the other user's. It is split only on a '-' after a digit, so a minus
                    // sign of a coordinate stays. Entries without such a '-' are skipped.
                    String[] parts = notificationsArr.get(i).info.split("(?<=\\d)-");
                    if (parts.length > 1) {
                        String distance = splitLocGetDistance(parts);
                        // The three-character unit suffix is dropped before parsing, and the
                        // friend counts only within the chosen radius: 0.742 against prefAround 3
                        // counts, while 4.1 does not.
                        double km = Double.parseDouble(distance.substring(0, distance.length()-3)); //0.742 km
                        if(km <= prefAround) {
                            friendsOnMapCnt++;
                            lastFriendNick = notificationsArr.get(i).nick;
                        }
                    }
                }
                if(notificationsArr.get(i).isSearch() == true){
                    searchingFriendsCnt++;
                    lastUserSearchingFriendsNick = notificationsArr.get(i).nick;
                }
            }

            // Chat notifies on any change of the count, up or down: a stored 3 and a new 2 posts a
            // fresh count. The two kinds below notify only when their count rises. A stored 2 and
            // a new 1 posts nothing and keeps 2 stored until the count reaches 0 and the
            // notification is cancelled.
            if(chatNotCnt == 0) {
                editSharedPref(context, "prefChatNotification", 0);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationEnum.NOTIFY_CHAT.ordinal());
            }
            else if(chatNotCnt != chatNotification){
                editSharedPref(context, "prefChatNotification", chatNotCnt);
                com.galvevia.Notification.notification(context, getResources().getString(R.string.have_message, chatNotCnt), NotificationEnum.NOTIFY_CHAT.ordinal());
            }
            if(friendsOnMapCnt == 0){
                editSharedPref(context, "prefFriendsOnMap", 0);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal());
            }
            else if(friendsOnMapCnt > friendOnMapNotification){
                editSharedPref(context, "prefFriendsOnMap", friendsOnMapCnt);
                // A single friend is named by nick; with more than one, a general text is used.
                if(friendsOnMapCnt == 1) {
                    com.galvevia.Notification.notification(context, getResources().getString(R.string.friend_around, lastFriendNick), NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal());
                }
                else{
                    com.galvevia.Notification.notification(context, getResources().getString(R.string.friends_around), NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal());
                }
            }
            if(searchingFriendsCnt == 0){
                editSharedPref(context, "prefSearchingFriends", 0);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal());
            }
            else if(searchingFriendsCnt > searchingFriendsNotification){
                editSharedPref(context, "prefSearchingFriends", searchingFriendsCnt);
                if(searchingFriendsCnt == 1) {
                    com.galvevia.Notification.notification(context, getResources().getString(R.string.user_finding_friends, lastUserSearchingFriendsNick), NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal());
                }
                else{
                    com.galvevia.Notification.notification(context, getResources().getString(R.string.users_finding_friends), NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal());
                }
            }
        }

        /**
         * Each part splits on a space into latitude and longitude, so "50.1 14.4" gives 50.1 and
         * 14.4. The result is the distance text between the two positions.
         */
        private String splitLocGetDistance(String[] parts){
            String[] myLoc = parts[0].split(" ");
            String[] uLoc = parts[1].split(" ");
            new GPSLocation(context, true);
            return GPSLocation.getDistanceFromCurrentPositionString(Double.parseDouble(myLoc[0]), Double.parseDouble(myLoc[1]), Double.parseDouble(uLoc[0]), Double.parseDouble(uLoc[1]), true);
        }

    }

}
