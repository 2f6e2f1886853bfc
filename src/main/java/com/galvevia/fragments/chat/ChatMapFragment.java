/*
 * Shows the signed-in user's position and nearby users' positions on a map while the
 * position-sharing preference is on. On each resume the preferences are reread, getReadyMap
 * requests the map asynchronously and creates a MyLocationListener that registers for location
 * updates, and a Handler loop starts a MapTask every 5 seconds. MapTask sends uid, token, own
 * position and find-friend mode to the server and replaces userCoordinatesArr. Each successful
 * fetch and each location change redraws every marker through updateAllMarkers, which renders one
 * shared marker view into a bitmap per marker. onPause and onDestroy stop the loop, and onPause
 * also unregisters location updates.
 */
package com.galvevia.fragments.chat;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.galvevia.ChatActivity;
import com.galvevia.ChatingActivity;
import com.galvevia.GPSLocation;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.ProfileActivity;
import com.galvevia.R;
import com.galvevia.SettingMapActivity;
import com.galvevia.lists.MapUserCoordinates;
import com.galvevia.service.NotificationEnum;

import java.net.URLEncoder;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChatMapFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Last position from onLocationChanged. It stays null until the first fix, and that null
     * decides whether the "finding position" box shows, whether the camera jumps on the next fix,
     * whether myLocation is sent and whether the dialog can compute a distance.
     */
    private LatLng myMarkerLatLng;
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    private View myFragmentView;
    double latitude; // latitude
    double longitude; // longitude
    private Boolean isGPSEnabled = false;	// flag for GPS status
    private Boolean isNetworkEnabled = false; // flag for network status
    private Boolean canGetLocation = false;	// flag for location availability
    private LinearLayout findingPositionContainer, settingsTextContainer, loading;
    private Location location; 	// location
    private Boolean sharePosition, findFriendMode;
    private String findFriendModeText;
    /**
     * The most recently started fetch. onPostExecute sets it back to null, and the lifecycle
     * methods cancel it only while its status is RUNNING.
     */
    private MapTask mapTask;
    private int uid;
    private String token, avatar, mapStyle;
    private static final int MY_PERMISSION_ACCESS_COARSE_LOCATION = 11;
    /**
     * Other users from the last fetch. Each loop tick clears it, and a successful doInBackground
     * replaces it. onMarkerClick matches marker snippets against the uid of each entry.
     */
    private List<MapUserCoordinates> userCoordinatesArr;
    private LocationManager locationManager;
    private MyLocationListener locationListener;
    private ImageStorage imgStor;
    /**
     * Children of the single inflated marker layout. updateAllMarkers sets their images just
     * before each bitmap snapshot, so every marker on the map is drawn from this one view.
     */
    private ImageView markerAvatar,markerView;
    private Handler mHandler;
    /**
     * Hour of day, 0 to 23, read once in onCreateView. Together with mapStyle it picks the day or
     * night map style and marker template.
     */
    private int hour;

    /**
     * Delay in milliseconds between the end of one loop tick and the next.
     */
    private int mInterval = 5000;

    /**
     * Each run clears the list, starts a new MapTask and then reposts itself in the finally block.
     * The loop therefore keeps going even if starting the task throws, and only removeCallbacks in
     * stopRepeatingMapTask ends it.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                // The list is emptied before the fetch. If the fetch fails, no redraw happens, so
                // the markers already on the map stay while the list is empty.
                userCoordinatesArr.clear();
                mapTask = new MapTask(getActivity());
                mapTask.execute((Void) null);
            } finally {
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    /**
     * The inflated marker layout that createDrawableFromView snapshots for every marker.
     */
    private View marker, includedLayout;



    public ChatMapFragment() {
        // Required empty public constructor
    }


    /**
     * These objects must exist before the loop clears the list and before markers load avatars.
     * onCreate runs before onCreateView and onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userCoordinatesArr=new ArrayList<>();
        imgStor = new ImageStorage(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ChatActivity activity = (ChatActivity) getActivity();
        // The hour is read only when the view is created, so the day/night choice does not change
        // while this view lives.
        hour=new Time(System.currentTimeMillis()).getHours();
        myFragmentView = inflater.inflate(R.layout.fragment_chat_map, container, false);
        // The map is a child fragment found by id. If it is not found, mapFragment is null and
        // getReadyMap does nothing.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        settingsTextContainer = (LinearLayout) myFragmentView.findViewById(R.id.no_share_position_layout);
        findingPositionContainer = (LinearLayout) myFragmentView.findViewById(R.id.finding_position);

        LayoutInflater inflaterMarker = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated without a parent. It is never attached to the screen and is only
        // drawn into bitmaps.
        marker = inflaterMarker.inflate(R.layout.map_marker_layout, null);
        markerAvatar=(ImageView) marker.findViewById(R.id.marker_avatar);
        markerView=(ImageView) marker.findViewById(R.id.marker_view);

        Button btnSettings = (Button) myFragmentView.findViewById(R.id.settings);
        // Opens the map settings with request code 1. Changed preferences take effect when
        // onResume rereads them on return.
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), SettingMapActivity.class);
                startActivityForResult(i, 1);
            }
        });

        // Account values come from the private preferences file named by a string resource. When
        // the entries are absent, uid defaults to 0 and token and avatar to empty strings.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid=sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);
        token=sharedPref.getString(getActivity().getResources().getString(R.string.token), "");
        avatar=sharedPref.getString(getActivity().getResources().getString(R.string.avatar), "");



        // Sharing flags come from the default preferences. onMapReady later rereads mapStyle from
        // the default preferences and onResume rereads findFriendModeText, and those values
        // replace the ones read here.
        SharedPreferences sharedPrefs= PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharePosition=sharedPrefs.getBoolean("prefSharePosition",false);
        findFriendMode=sharedPrefs.getBoolean("prefFindFriendMode",false);
        findFriendModeText=sharedPref.getString("prefFindFriendModeText","");
        mapStyle=sharedPref.getString("prefMapStyle","1");
        mHandler = new Handler();
        // Opening the map dismisses the friend-around and user-search notifications, whose ids are
        // their enum ordinals.
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal());
        notificationManager.cancel(NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal());







        return myFragmentView;
    }


    /**
     * Runs only when sharing is on and the map fragment exists. getMapAsync calls onMapReady
     * later. Constructing MyLocationListener registers for updates at once, so each onResume
     * creates a new listener, and onPause removes the previous one.
     */
    private void getReadyMap(){
        if(sharePosition && mapFragment!=null){
            // Launch map by default
            mapFragment.getMapAsync(this);
            locationListener = new MyLocationListener();
        }
    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap stays null until this callback, and until then updateAllMarkers and the camera
        // moves in onResume skip their work.
        mMap = googleMap;
        UiSettings uiSettings=googleMap.getUiSettings();
        uiSettings.setZoomControlsEnabled(true);
        uiSettings.setCompassEnabled(true);
        mMap.setOnMarkerClickListener(this);
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The style is reread here so the map follows the latest setting.
        mapStyle=sharedPref.getString("prefMapStyle","1");

        try {
            // && binds tighter than ||, so the day style is used when the hour is 7 to 19 or the
            // style isn't "1", and never when it is "3". For example, hour 22 with "1" gives
            // night, hour 22 with "2" gives day, and hour 10 with "3" gives night.
            if((hour<=19 && hour>=7 || !mapStyle.equals("1")) && !mapStyle.equals("3")){
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(), R.raw.day_map_mode));
            }
            else{
                mMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getActivity(),R.raw.night_map_mode));
            }

        } catch (Resources.NotFoundException e) {

        }





        // The last fix is stored as "lat,lng". An empty preference splits into one element, so the
        // camera is not moved and only the zoom below is applied.
        String[] locationArray=sharedPref.getString("prefSharePositionLatLng","").split(",");
        if(locationArray.length==2){
            LatLng position = new LatLng(Double.parseDouble(locationArray[0]), Double.parseDouble(locationArray[1]));
            mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
        }
        // Zoom level 15 is applied whether or not a saved position existed.
        mMap.animateCamera(CameraUpdateFactory.zoomTo(15));


    }


    /**
     * Lays the view out at screen size and draws it into a new ARGB_8888 bitmap of its measured
     * size. The context is cast to Activity, so it must be one. Each call returns a separate
     * bitmap.
     */
    public static Bitmap createDrawableFromView(Context context, View view) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
        view.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);

        return bitmap;
    }





    /**
     * The alert is delegated to a GPSLocation helper.
     */
    private void showGPSDisabledAlertToUser(){
        GPSLocation gps = new GPSLocation(getActivity(), false);
        gps.showGPSDisabledAlertToUser();
    }

    /**
     * The values "male" and "female" select placeholder images. Any other value is used as the
     * file name in the avatar path. The result goes into the given ImageView through ImageStorage.
     */
    public void setAvatarToMarker(ImageView imgView, String avatar){
        if(avatar.equals("male")){
            imgStor.setImg("http://avatars.example/design/unknown-male.jpg", imgView,avatar,'u',true);
        }
        else if(avatar.equals("female")){
            imgStor.setImg("http://avatars.example/design/unknown-female.jpg", imgView,avatar,'u',true);
        }
        else{
            imgStor.setImg("http://avatars.example/avatar/"+avatar+".jpg", imgView,avatar,'u',true);
        }
    }

    /**
     * Clears the map and adds every marker again: first the own marker, with the own uid as
     * snippet and no title, then one per fetched user. The snippet always holds the uid in decimal
     * so onMarkerClick can parse it. The shared marker view gets its template and avatar set right
     * before each snapshot.
     */
    private void updateAllMarkers(){
        if(mMap!=null){
            mMap.clear();

            if(myMarkerLatLng!=null){
                findingPositionContainer.setVisibility(View.GONE);
                if(findFriendMode){
                    // Find-friend mode takes precedence and gives the orange template. Otherwise
                    // the same day/night rule as the map style applies.
                    markerView.setImageDrawable(getResources().getDrawable(R.drawable.marker_template_orange));
                }
                else if((hour<=19 && hour>=7 || !mapStyle.equals("1")) && !mapStyle.equals("3")){
                    markerView.setImageDrawable(getResources().getDrawable(R.drawable.marker_template));
                }
                else{
                    markerView.setImageDrawable(getResources().getDrawable(R.drawable.marker_template_night));
                }
                setAvatarToMarker(markerAvatar,avatar);
                mMap.addMarker(new MarkerOptions()
                        .snippet(""+this.uid)
                        .position(myMarkerLatLng)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(),marker))));
            }
            else{
                // The "finding position" box stays visible until the first location fix arrives.
                findingPositionContainer.setVisibility(View.VISIBLE);
            }



            for(int i=0;i<userCoordinatesArr.size();i++){
                // Each other user gets the orange template when that user is in find-friends mode.
                if(userCoordinatesArr.get(i).findFriendsMode){
                    markerView.setImageDrawable(getResources().getDrawable(R.drawable.marker_template_orange));
                }
                else if((hour<=19 && hour>=7 || !mapStyle.equals("1")) && !mapStyle.equals("3")){
                    markerView.setImageDrawable(getResources().getDrawable(R.drawable.marker_template));
                }
                else{
                    markerView.setImageDrawable(getResources().getDrawable(R.drawable.marker_template_night));
                }
                setAvatarToMarker(markerAvatar,userCoordinatesArr.get(i).avatar);
                mMap.addMarker(new MarkerOptions()
                        .snippet(""+userCoordinatesArr.get(i).uid)
                        .position(userCoordinatesArr.get(i).location)
                        .title(userCoordinatesArr.get(i).nick)
                        .icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(getActivity(),marker))));
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Every marker added by updateAllMarkers carries a numeric uid snippet, so the parse can
        // rely on it.
        int id=Integer.parseInt(marker.getSnippet());
        // For another user, a dialog opens for each list entry whose uid matches. If the list has
        // just been cleared, nothing opens. Returning true consumes the click, so the default info
        // window and camera move are skipped.
        if(id!=uid){
            for(MapUserCoordinates coor:userCoordinatesArr){
                if(coor.uid==id)ShowMarkerUserInfoDialog(coor);
            }

        }
        else{
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("USER_ID", this.uid);
            startActivity(intent);
        }

        return true;
    }

    /**
     * Fills a dialog with the user's nick, info, distance, avatar and optional share text. Its
     * three buttons open that user's profile, open a chat with the user's id and nick, or just
     * close.
     */
    public void ShowMarkerUserInfoDialog(final MapUserCoordinates coor){

        AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater)this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View Viewlayout = inflater.inflate(R.layout.dialog_map_user, (ViewGroup) getActivity().findViewById(R.id.layout_dialog));
        TextView nickTv=(TextView) Viewlayout.findViewById(R.id.user_nick);
        TextView infoTv=(TextView) Viewlayout.findViewById(R.id.user_info);
        TextView distanceTv=(TextView) Viewlayout.findViewById(R.id.distance);
        TextView shareTextTv=(TextView) Viewlayout.findViewById(R.id.share_text);
        ImageView avatarImg=(ImageView) Viewlayout.findViewById(R.id.dialog_avatar);


        String distance;
        // The distance is measured from the own last fix through GPSLocation. Without a fix, the
        // "not allowed" string is shown instead.
        if(myMarkerLatLng!=null){
            GPSLocation gpsLocation=new GPSLocation(getActivity(),false);
            distance=gpsLocation.getDistanceFromCurrentPositionString(myMarkerLatLng.latitude, myMarkerLatLng.longitude, coor.location.latitude, coor.location.longitude, false);
        }
        else{
            distance=getResources().getString(R.string.not_alowed);
        }
        nickTv.setText(coor.nick);
        infoTv.setText(coor.info);
        distanceTv.setText(getResources().getString(R.string.distance, distance));
        setAvatarToMarker(avatarImg,coor.avatar);

        // The share text appears only for users who are in find-friends mode. Otherwise its view
        // is hidden.
        if(coor.findFriendsMode){
            shareTextTv.setText(coor.findFriendsModeText);
        }
        else{
            shareTextTv.setVisibility(View.GONE);
        }

        popDialog.setView(Viewlayout);


        popDialog.setPositiveButton(getActivity().getResources().getString(R.string.start_profile),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), ProfileActivity.class);
                        intent.putExtra("USER_ID",coor.uid);
                        getActivity().startActivity(intent);
                        dialog.dismiss();
                    }

                });
        popDialog.setNegativeButton(getActivity().getResources().getString(R.string.start_chat),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), ChatingActivity.class);
                        intent.putExtra("USER_ID",coor.uid);
                        intent.putExtra("USER_NICK",coor.nick);
                        getActivity().startActivity(intent);
                        dialog.dismiss();
                    }

                });

        popDialog.setNeutralButton(getActivity().getResources().getString(R.string.continue_text),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }

                });

        final AlertDialog dialog = popDialog.create();
        // The button colours are set in onShow because the dialog's buttons can be fetched only
        // once it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });

        dialog.show();
    }



    /**
     * Preferences are reread because the settings screen may have changed them. When sharing is
     * on, the camera moves only if a map from an earlier onMapReady is already present. When
     * sharing is off, the loop doesn't start and the settings hint shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sharePosition=sharedPref.getBoolean("prefSharePosition",false);
        findFriendMode=sharedPref.getBoolean("prefFindFriendMode",false);
        findFriendModeText=sharedPref.getString("prefFindFriendModeText","");
        String[] locationArray=sharedPref.getString("prefSharePositionLatLng","").split(",");
        LatLng position=null;
        if(locationArray.length==2) {
            position = new LatLng(Double.parseDouble(locationArray[0]), Double.parseDouble(locationArray[1]));
        }
        if(sharePosition){
            getReadyMap();
            if(position!=null && mMap!=null){
                mMap.moveCamera(CameraUpdateFactory.newLatLng(position));
                mMap.animateCamera(CameraUpdateFactory.zoomTo(15));
            }
            // The first fetch runs immediately, because the checker is run directly instead of
            // being posted.
            startRepeatingMapTask();
        }
        else{
            settingsTextContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The loop is stopped before the running task is cancelled, so no new task starts
        // afterwards.
        stopRepeatingMapTask();
        // The next resume registers a new listener; location is cleared so that it asks for GPS
        // updates again.
        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
            location = null;
        }
        if (mapTask != null && mapTask.getStatus()== AsyncTask.Status.RUNNING) {
            // cancel(true) may interrupt the background thread. A cancelled task never reaches
            // onPostExecute, so it doesn't redraw.
            mapTask.cancel(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // A task that started after onPause is cancelled here as well.
        if (mapTask != null && mapTask.getStatus()== AsyncTask.Status.RUNNING) {
            mapTask.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the loop so the Handler holds no posts of this fragment's Runnable after
        // destruction.
        stopRepeatingMapTask();
        if (mapTask != null && mapTask.getStatus()== AsyncTask.Status.RUNNING) {
            mapTask.cancel(true);
        }
    }

    /**
     * Runs the checker on the calling thread. It fetches once and then schedules itself every
     * mInterval.
     */
    void startRepeatingMapTask() {
        mStatusChecker.run();
    }

    void stopRepeatingMapTask() {
        // Removes every pending post of mStatusChecker, which ends the loop.
        mHandler.removeCallbacks(mStatusChecker);
    }



    /**
     * Fetches the other users' coordinates in the background and redraws the markers on the main
     * thread when the fetch succeeds.
     */
    public class MapTask extends AsyncTask<Void, Void, Boolean> {
        private JsonParser jsonParser;
        private Context context;

        public MapTask(Context context) {
            this.context = context;
            jsonParser=new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param=new HashMap<>();
                param.put("action", "getMapCoordinates");
                // The uid and token keys are the same string resources that name them in the
                // preferences.
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                Log.w("GPS", ""+String.valueOf(myMarkerLatLng));
                if(myMarkerLatLng!=null) {
                    // The position is sent as latitude and longitude separated by a space, for
                    // example "48.1 17.1". Before the first fix the parameter is omitted.
                    param.put("myLocation",String.valueOf(myMarkerLatLng.latitude+" "+myMarkerLatLng.longitude));
                }
                param.put("findFriendsMode", String.valueOf(findFriendMode));
                // The text is URL-encoded as UTF-8 before it goes to the parser, so a space
                // becomes "+".
                param.put("findFriendModeText", URLEncoder.encode(findFriendModeText,"UTF-8"));
                param.put("sendBack", String.valueOf(true));
                // The whole list reference is swapped on the background thread. The main thread
                // reads it in updateAllMarkers only after onPostExecute.
                userCoordinatesArr=jsonParser.getMapCoordinatesList(getResources().getString(R.string.url),param);
            } catch (Exception e) {
                // Any exception, including encoding and network failures, makes the task return
                // false.
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            // An empty result also returns true, so the markers of users who stopped sharing are
            // cleared. Only a failed request leaves the existing markers as they are.
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference keeps the lifecycle methods from trying to cancel a finished
            // task.
            mapTask=null;

            if (success) {
                updateAllMarkers();
            }
        }
    }

    /**
     * Receives position updates. onLocationChanged updates the own marker, redraws and saves the
     * position.
     */
    private class MyLocationListener implements LocationListener {


        /**
         * Constructing the listener immediately checks permissions and registers it with the
         * LocationManager. The fragment keeps it in locationListener, and onPause removes it.
         */
        public MyLocationListener(){
            getLocation();
        }

        private void getLocation() {
            // The permission request is asynchronous and its result isn't awaited. Right after the
            // first request, the check below usually still fails and nothing registers until
            // another listener is constructed.
            if (ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},MY_PERMISSION_ACCESS_COARSE_LOCATION);
            }


            // Below API 23, permissions are granted at install, so the check applies only from 23.
            // There, nothing registers unless fine or coarse location is granted.
            if (Build.VERSION.SDK_INT >=23 && ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getActivity(),Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted

            }
            else{
                try {
                    locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // getting GPS status; the GPS provider also needs the fine permission, the
                    // network provider either one
                    isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

                    // getting network status
                    isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

                    // With no usable provider, the user gets the GPS alert and the settings hint
                    // stays visible.
                    if (!isGPSEnabled && !isNetworkEnabled) {
                        // no network provider is enabled
                        showGPSDisabledAlertToUser();
                        settingsTextContainer.setVisibility(View.VISIBLE);
                    } else {
                        canGetLocation = true;
                        // if GPS Enabled get lat/long using GPS Services
                        if (isGPSEnabled) {
                            settingsTextContainer.setVisibility(View.GONE);
                            if (location == null) {
                                // GPS is preferred. Updates come at most every 20000 ms and after
                                // at least 1 m of movement. Registration happens only while
                                // location is null, which the onPause reset makes true on each
                                // resume.
                                locationManager.requestLocationUpdates(
                                        LocationManager.GPS_PROVIDER,
                                        20000,
                                        1, this);
                                if (locationManager != null) {
                                    // The last known fix seeds latitude and longitude but not
                                    // myMarkerLatLng, so the own marker waits for the first
                                    // onLocationChanged.
                                    location = locationManager
                                            .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                                    if (location != null) {
                                        latitude = location.getLatitude();
                                        longitude = location.getLongitude();
                                    }
                                }
                            }
                        }
                        // otherwise get location from Network Provider
                        else if (isNetworkEnabled) {
                            settingsTextContainer.setVisibility(View.GONE);
                            // The network branch registers whenever GPS isn't usable. Unlike the
                            // GPS branch, it doesn't depend on location being null.
                            locationManager.requestLocationUpdates(
                                    LocationManager.NETWORK_PROVIDER,
                                    20000,
                                    1, this);
                            if (locationManager != null) {
                                location = locationManager
                                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                                Log.w("Net manager",""+String.valueOf(location));
                                if (location != null) {
                                    latitude = location.getLatitude();
                                    longitude = location.getLongitude();
                                    Log.w("Network lat lng",latitude+ " " +longitude);
                                }
                            }
                        }else{
                            showGPSDisabledAlertToUser();
                            settingsTextContainer.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }


        @Override
        public void onLocationChanged(Location loc) {
            // Only the first fix moves the camera, and only when the map is ready, so later fixes
            // leave the user's panning alone. The position is stored first and then used to
            // redraw.
            if(loc!=null){
                LatLng currentPosition = new LatLng(loc.getLatitude(), loc.getLongitude());
                setAvatarToMarker(markerAvatar,avatar);


                if(myMarkerLatLng==null && mMap!=null){
                    mMap.moveCamera(CameraUpdateFactory.newLatLng(currentPosition));
                }

                myMarkerLatLng=currentPosition;


                // Redrawing and saving need an attached fragment, because they call getResources
                // and getActivity.
                if(isAdded()) {
                    updateAllMarkers();
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Saved as "lat,lng", the format that onMapReady and onResume split on the
                    // comma.
                    editor.putString("prefSharePositionLatLng", loc.getLatitude()+","+loc.getLongitude());
                    // commit writes synchronously, on the main thread where location callbacks
                    // arrive.
                    editor.commit();
                }
            }
        }

        /**
         * Provider changes are ignored. A provider that is disabled while the map is open keeps
         * its registration without any feedback to the user.
         */
        @Override
        public void onProviderDisabled(String provider) {
        }


        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }
    }

}
