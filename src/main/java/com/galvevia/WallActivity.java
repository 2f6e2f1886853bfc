/*
 * Shows the user's wall as a list that loads further pages when scrolled to the bottom. onCreate
 * reads uid, token and avatar from preferences, wires the views and starts the first WallTask, and
 * the scroll listener starts each later one. Paging state lives in the activity. lastWallId holds
 * the smallest wId received so far and is sent with each request. wallHistory accumulates every
 * page behind one adapter, and flagLoading keeps a second request from starting while one is in
 * flight.
 */
package com.galvevia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.lists.Wall;
import com.galvevia.lists.WallAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WallActivity extends BasicMain {

    private WallTask wallTask;

    private int uid;
    private String token;
    private String avatar;

    private View includedLayout;
    private LinearLayout loading;
    private boolean flagLoading;
    private LinearLayout loadinDynamic;

    private ListView lv;
    private WallAdapter ad;

    /**
     * Long.MAX_VALUE means nothing has been loaded yet; it is sent as 0, and after that it only
     * shrinks. Example: a first page with wId 50 down to 41 sets it to 41, and the next request
     * sends lastWallId=41.
     */
    private long lastWallId;
    private List<Wall> wallHistory;
    /**
     * countBefore and count record wallHistory's size before and after the last successful page.
     * Both start at 0, so the scroll listener starts no load until a first page has arrived.
     */
    private int countBefore;
    private int count;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wall);

        this.lastWallId = Long.MAX_VALUE;
        this.wallHistory = new ArrayList<Wall>();
        this.flagLoading = false;
        this.ad = null;

        this.count = 0;
        this.countBefore = 0;

        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");
        avatar = sharedPref.getString(getResources().getString(R.string.avatar), "");

        this.includedLayout = findViewById(R.id.id_of_wall_list);
        TextView wallListName = (TextView) includedLayout.findViewById(R.id.list_name);
        wallListName.setVisibility(View.GONE);

        this.loading = (LinearLayout) findViewById(R.id.loading_progress_layout);
        this.loadinDynamic = (LinearLayout) findViewById(R.id.dynamic_loading);

        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(R.string.nav_wall);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this.lv = (ListView) includedLayout.findViewById(R.id.list);

        lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible and the list is non-empty, e.g. first 7 +
                // visible 3 == total 10.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0)
                    if (flagLoading == false && countBefore != count) {
                        flagLoading = true;
                        loadinDynamic.setVisibility(View.VISIBLE);
                        // Later pages are built with the application context, which the task uses
                        // for resources and the parser.
                        wallTask = new WallTask(getApplication());
                        wallTask.execute((Void) null);
                    }
            }
        });

        wallTask = new WallTask(this);
        wallTask.execute((Void) null);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if(wallTask != null && wallTask.getStatus() == AsyncTask.Status.RUNNING){
            wallTask.cancel(true);
        }
    }


    private class WallTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private List<Wall> newWall;

        public WallTask(Context context) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.newWall = new ArrayList<>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getWall");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("lastWallId", String.valueOf(lastWallId == Long.MAX_VALUE ? 0 : lastWallId));
                newWall =  jsonParser.getWallList(getResources().getString(R.string.url), param, true);
                Log.w("newWall", newWall.size() + "");
                // Requests after the first wait half a second before returning; the initial load
                // is not delayed.
                if(lastWallId != Long.MAX_VALUE)
                    Thread.sleep(500);
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty page returns false, so lastWallId, the counts and the adapter stay
            // unchanged.
            return newWall.size() > 0 ? true : false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            wallTask = null;

            if (success) {
                // Taking countBefore before addAll makes count minus countBefore the size of this
                // page, e.g. 10 existing + 5 new gives 10 and 15.
                countBefore = wallHistory.size();
                wallHistory.addAll(newWall);
                count = wallHistory.size();
                Log.w("test",wallHistory.size() +"");
                // The adapter is built once over wallHistory; later pages are appended to that
                // list and announced with notifyDataSetChanged.
                if(ad == null){
                    ad = new WallAdapter(context, R.layout.wall_list_item, wallHistory);
                    lv.setAdapter(ad);
                }
                else{
                    ad.notifyDataSetChanged();
                }

                // Scans the whole new page for its smallest wId, so the next request's lastWallId
                // does not depend on the order the page arrives in.
                for(int i = 0; i < newWall.size(); i++){
                    Wall wall = newWall.get(i);
                    if(wall.wId < lastWallId)
                        lastWallId = wall.wId;
                }
            }
            // While lastWallId is still MAX_VALUE no page has loaded, so only the full-screen
            // loading bar is hidden; the bottom indicator is shown only by the scroll listener.
            if(lastWallId != Long.MAX_VALUE){
                loading.setVisibility(View.GONE);
                loadinDynamic.setVisibility(View.GONE);
            }
            else{
                loading.setVisibility(View.GONE);
            }

            // The empty text shows only when no page has ever loaded; a later failed page keeps
            // the rows already shown.
            if(wallHistory.size() == 0){
                TextView emptyList = (TextView) includedLayout.findViewById(R.id.empty_list);
                emptyList.setVisibility(View.VISIBLE);
            }

            // Reset even on failure, so reaching the bottom again can retry.
            flagLoading = false;

        }
    }

}
