/*
 * Shows a user's profile wall as a list that loads page by page. The first page is requested once,
 * the first time the fragment becomes visible to the user; later pages load when the list is
 * scrolled to its last row. Each WallProfileTask asks for posts relative to lastWallId. Its
 * onPostExecute appends them to wallHistory, which the adapter shares, and then lowers lastWallId
 * to the smallest id seen. flagLoading and the count/countBefore pair decide when scrolling may
 * start another load.
 */
package com.galvevia.fragments.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.JsonParser;
import com.galvevia.ProfileActivity;
import com.galvevia.R;
import com.galvevia.lists.Wall;
import com.galvevia.lists.WallAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WallProfileFragment extends Fragment {

    private View myFragmentView;
    /**
     * Id of the user whose wall is shown, from the activity; it is used for every page request.
     */
    private int userId = 0; // loaded in onCreateView method
    private WallProfileTask wallTask = null;

    private WallAdapter ad;
    private ListView lv;
    private List<Wall> wallHistory;
    public int uid;
    /**
     * Read from shared preferences and sent with each wall request.
     */
    public String token;

    /**
     * Long.MAX_VALUE means no post has been loaded yet; it is then sent as 0. Otherwise it holds
     * the smallest wId loaded so far.
     */
    private long lastWallId;
    /**
     * True while a scroll-triggered load is in flight; it blocks further scroll loads until
     * onPostExecute resets it.
     */
    private boolean flagLoading;
    private int countBefore;
    /**
     * countBefore and count are the list sizes before and after the last successful append. Both
     * start at 0, so scrolling starts no load until a first page has been added.
     */
    private int count;

    private View includedLayout;
    private LinearLayout loading;
    private LinearLayout loadinDynamic;
    /**
     * Latches to true the first time the fragment is visible, so the initial request runs only
     * once.
     */
    private boolean isFragmentVisible = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.lastWallId = Long.MAX_VALUE;
        this.wallHistory = new ArrayList<>();
        this.flagLoading = false;
        this.ad = null;
        this.count = 0;
        this.countBefore = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ProfileActivity activity = (ProfileActivity) getActivity();
        this.userId = activity.getDataInFragmentUID();

        SharedPreferences sharedPref = getActivity().getSharedPreferences(
                getActivity().getResources().getString(R.string.package_name), Context.MODE_PRIVATE);

        this.uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);
        this.token = sharedPref.getString(getActivity().getResources().getString(R.string.token), "");

        this.myFragmentView = inflater.inflate(R.layout.fragment_profile_wall, container, false);

        // kvuli nacteni souboru a nastaveni adapteru
        this.includedLayout = myFragmentView.findViewById(R.id.id_of_wall_list);
        TextView includedTitle = (TextView) this.includedLayout.findViewById(R.id.list_name);
        includedTitle.setVisibility(View.GONE);
        this.lv = (ListView) this.includedLayout.findViewById(R.id.list);
        // Registers the list so that long-pressing a row opens the fragment's context menu.
        registerForContextMenu(this.lv);

        // centralni loading
        this.loading = (LinearLayout) this.myFragmentView.findViewById(R.id.loading_progress_layout);

        // dynamic loading
        this.loadinDynamic = (LinearLayout) this.myFragmentView.findViewById(R.id.dynamic_loading);
        this.lv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // At the last row, the next page loads while none is loading and the last one grew the list.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0
                        && !flagLoading && countBefore != count) {
                    flagLoading = true;
                    loadinDynamic.setVisibility(View.VISIBLE);
                    // A new task is needed for each page because an AsyncTask can be executed only
                    // once.
                    wallTask = new WallProfileTask(getActivity(), userId);
                    wallTask.execute((Void) null);
                }
            }
        });

        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isFragmentVisible && isVisibleToUser) {

            this.wallTask = new WallProfileTask(getActivity(), this.userId);
            this.wallTask.execute((Void) null);
        }

        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // check if you actually run the thread
        //then check the thread is running
        if ((this.wallTask != null) && (this.wallTask.getStatus() == AsyncTask.Status.RUNNING))
            // if it's running, cancel it
            this.wallTask.cancel(true);
    }

    private class WallProfileTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private int userId;
        private List<Wall> newWall;

        public WallProfileTask(Context context, int userId) {
            this.context = context;
            this.jsonParser = new JsonParser(this.context);
            this.newWall = new ArrayList<Wall>();
            this.userId = userId;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getProfileWall");
                param.put(this.context.getResources().getString(R.string.uid), String.valueOf(this.userId));
                param.put(this.context.getResources().getString(R.string.token), WallProfileFragment.this.token);
                // Sends 0 for the first page; later requests send the smallest id already loaded.
                param.put("lastWallId", String.valueOf(WallProfileFragment.this.lastWallId == Long.MAX_VALUE ? 0 : WallProfileFragment.this.lastWallId));

                this.newWall = this.jsonParser.getWallList(getResources().getString(R.string.url), param, false);
                Log.w("newWall", "" + newWall.size());

                // Later pages wait an extra 500 ms before returning; the first page does not.
                if (WallProfileFragment.this.lastWallId != Long.MAX_VALUE)
                    Thread.sleep(500);

            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            // An empty page counts as failure, so nothing is appended and count stays unchanged.
            return (newWall.size() > 0) ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference keeps onDestroy from cancelling a finished task.
            WallProfileFragment.this.wallTask = null;

            if (success) {

                WallProfileFragment.this.countBefore = WallProfileFragment.this.wallHistory.size();
                WallProfileFragment.this.wallHistory.addAll(newWall);

                WallProfileFragment.this.count = WallProfileFragment.this.wallHistory.size();
                Log.w("test", "" + WallProfileFragment.this.wallHistory.size());
                // The adapter is built once over wallHistory itself; later pages are appended to
                // that same list, so redrawing the views is enough.
                if (WallProfileFragment.this.ad == null) {
                    WallProfileFragment.this.ad = new WallAdapter(
                            this.context,
                            R.layout.wall_list_item,
                            WallProfileFragment.this.wallHistory);

                    WallProfileFragment.this.lv.setAdapter(ad);
                } else {
                    WallProfileFragment.this.lv.invalidateViews();
                    WallProfileFragment.this.lv.refreshDrawableState();
                }

                // Keeps the smallest id. For ids 42, 40 and 37, lastWallId becomes 37, and the
                // next request sends 37.
                for (int i = 0; i < newWall.size(); i++) {
                    Wall w = newWall.get(i);

                    if (w.wId < WallProfileFragment.this.lastWallId)
                        WallProfileFragment.this.lastWallId = w.wId;
                }
            }

            // dynamicke nacitani IF ===========================================
            if (WallProfileFragment.this.lastWallId != Long.MAX_VALUE) {
                WallProfileFragment.this.loading.setVisibility(View.GONE);
                WallProfileFragment.this.loadinDynamic.setVisibility(View.GONE);
            } else {
                WallProfileFragment.this.loading.setVisibility(View.GONE);
            }
            // prazdny list
            if (WallProfileFragment.this.wallHistory.size() == 0) {
                TextView emptyList = (TextView) includedLayout.findViewById(R.id.empty_list);
                emptyList.setVisibility(View.VISIBLE);
            }
            // Reset in every case, including failure, so further scrolling can try again.
            WallProfileFragment.this.flagLoading = false;
        }


    }
}
