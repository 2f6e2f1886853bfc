/*
 * Loads the signed-in user's friends from the server and lists them under a "share position with"
 * title. onCreate reads the stored uid and token, wires the toolbar and the included list layout,
 * then starts SelectFriendsOnMapTask. The task sends the request on a background thread.
 * onPostExecute then either fills the list through SelectFriendsOnMapAdapter or shows the
 * no-friends text, and hides the loading bar in both cases. onDestroy cancels the task if it is
 * still running.
 */
package com.galvevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.lists.SelectFriendsOnMap;
import com.galvevia.lists.SelectFriendsOnMapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SelectFriendsOnMapActivity extends BasicMain {

    /**
     * Set in onCreate and reset to null by onPostExecute, so onDestroy only finds a task that has
     * not finished.
     */
    private SelectFriendsOnMapTask selectFriendsOnMapTask;

    private int uid;
    private String token;

    private LinearLayout loading;
    private View includedLayout;
    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_friends_on_map);

        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        // Missing values fall back to uid 0 and an empty token, and these are sent to the server
        // unchanged.
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");

        loading = (LinearLayout) findViewById(R.id.loading_progress_layout);

        includedLayout = findViewById(R.id.id_of_friends);
        TextView listName = (TextView) includedLayout.findViewById(R.id.list_name);
        // The included list layout's own heading is hidden because the toolbar title set below
        // names the list.
        listName.setVisibility(View.GONE);
        lv = (ListView) includedLayout.findViewById(R.id.list);

        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.share_position_with);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        selectFriendsOnMapTask = new SelectFriendsOnMapTask(this);
        selectFriendsOnMapTask.execute((Void) null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu resource, so no option items are added here.
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a RUNNING task is cancelled; passing true lets AsyncTask interrupt the thread while
        // it waits on the request.
        if(selectFriendsOnMapTask != null && selectFriendsOnMapTask.getStatus() == AsyncTask.Status.RUNNING){
            selectFriendsOnMapTask.cancel(true);
        }
    }

    private class SelectFriendsOnMapTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private List<SelectFriendsOnMap> friendsArray;

        public SelectFriendsOnMapTask(Context context) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.friendsArray = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getSelectFriendsOnMap");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                friendsArray = jsonParser.getSelectFriendsOnMapList(getResources().getString(R.string.url), param, true);
            } catch (Exception e) {
                // Any failure is logged and reported as false, which onPostExecute shows the same
                // way as an empty result: the no-friends message.
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty list also counts as failure, so the adapter is only created when there is
            // at least one friend.
            return friendsArray.size() > 0 ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            selectFriendsOnMapTask = null;

            if (success) {
                SelectFriendsOnMapAdapter ad = new SelectFriendsOnMapAdapter(context, R.layout.select_friends_on_map_list_item, friendsArray);
                lv.setAdapter(ad);
            } else {
                TextView emptyList = (TextView) includedLayout.findViewById(R.id.empty_list);
                emptyList.setText(context.getResources().getString(R.string.no_friends));
                emptyList.setVisibility(View.VISIBLE);
            }
            // Done after either branch, so the spinner is removed whether the list or the empty
            // message is shown.
            loading.setVisibility(View.GONE);
        }
    }
}
