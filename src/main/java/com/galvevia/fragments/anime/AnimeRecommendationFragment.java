/*
 * Shows recommendations for one anime in three titled lists: top, similar and related.
 * onCreateView takes the anime id from AnimeActivity and binds each title and list. The first time
 * the page becomes visible, AnimeRelatedTask reads the stored login on the UI thread, fetches a
 * single combined list in the background, then sorts it into the three buckets by each item's
 * addedInfo. setArrayToListView then shows each bucket, or hides its list and title when it is
 * empty.
 */
package com.galvevia.fragments.anime;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.AnimeActivity;
import com.galvevia.JsonParser;
import com.galvevia.ListUtils;
import com.galvevia.R;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnimeRecommendationFragment extends Fragment {

    private int aid;
    /**
     * includedLayout with tv1 and lvSimilar is the similar row, includedLayout2 with tv2 and
     * lvRelated is the related row, and includedLayout3 with tv3 and lvTopRelated is the top row.
     */
    private View includedLayout, includedLayout2, includedLayout3;
    private AnimeRelatedTask animeTask = null;
    private ListView lvSimilar, lvRelated, lvTopRelated;
    /**
     * animeAllArray holds the raw server result; the other three lists are filled from it once the
     * load finishes.
     */
    private List<Anime> animeAllArray, animeSimilarArray, animeRelatedArray, animeRelatedTopArray;
    private TextView tv1, tv2, tv3;
    private LinearLayout loading;
    private View myFragmentView;
    /**
     * Latches true on the first visible hint so the recommendations load once per fragment
     * instance.
     */
    private boolean isFragmentVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animeAllArray = new ArrayList<>();
        animeSimilarArray = new ArrayList<>();
        animeRelatedArray = new ArrayList<>();
        animeRelatedTopArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The cast assumes this fragment is always hosted by AnimeActivity.
        AnimeActivity activity = (AnimeActivity) getActivity();
        aid = activity.getDataInFragmentAnimeID();

        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_anime_recommendation, container, false);

        includedLayout3 = myFragmentView.findViewById(R.id.id_of_anime_recommendation_top);
        tv3 = (TextView) includedLayout3.findViewById(R.id.list_name);
        tv3.setText(getResources().getString(R.string.anime_recommendation_top));
        lvTopRelated = (ListView) includedLayout3.findViewById(R.id.list);
        
        includedLayout = myFragmentView.findViewById(R.id.id_of_anime_recommendation_similar);
        tv1 = (TextView) includedLayout.findViewById(R.id.list_name);
        tv1.setText(getResources().getString(R.string.anime_recommendation_similar));
        lvSimilar = (ListView) includedLayout.findViewById(R.id.list);

        includedLayout2 = myFragmentView.findViewById(R.id.id_of_anime_recommendation_related);
        tv2 = (TextView) includedLayout2.findViewById(R.id.list_name);
        tv2.setText(getResources().getString(R.string.anime_recommendation_related));
        lvRelated = (ListView) includedLayout2.findViewById(R.id.list);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Same one-time start as the comments tab: only the first visible hint starts the load.
        if (!isFragmentVisible && isVisibleToUser) {
            animeTask = new AnimeRelatedTask(getActivity());
            animeTask.execute((Void)null);
        }
        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    /**
     * An empty bucket hides both its list and its title, so no heading appears above an empty
     * list.
     */
    private void setArrayToListView(Context context, List<Anime> animeArr, ListView lv, TextView tv) {
        if (animeArr.size() == 0) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        }
        else  {
            AnimeAdapter ad = new AnimeAdapter(context, R.layout.anime_list_item, animeArr);
            lv.setAdapter(ad);
            ListUtils.setDynamicHeight(lv);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled, so onCancelled runs instead of touching the views.
        if (animeTask != null && animeTask.getStatus() == AsyncTask.Status.RUNNING) {
            animeTask.cancel(true);
        }
    }

    private class AnimeRelatedTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private String token;
        private int uid;

        public AnimeRelatedTask(Context context) {
            this.context = context;
            // These placeholders are replaced in onPreExecute before the request is built.
            this.token = "";
            this.uid = 0;
            this.jsonParser = new JsonParser(context);
        }

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the login is read
            // first; with no login stored, uid 0 and an empty token are sent.
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name),
                    Context.MODE_PRIVATE);
            uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
            token = sharedPref.getString(context.getResources().getString(R.string.token), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getAnimeRecommendedAnime");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("aid", String.valueOf(aid));

                // Replaces animeAllArray from the background thread; onPostExecute splits it on
                // the UI thread.
                animeAllArray = jsonParser.getAnimeList(getResources().getString(R.string.url), param, false);


            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty result counts as failure and shows the fragment's empty-list message.
            return animeAllArray.size() > 0 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // On failure, the similar and related rows are hidden; the top row is left as laid
            // out.
            if (!success) {
                ((TextView) myFragmentView.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
                lvSimilar.setVisibility(View.GONE);
                lvRelated.setVisibility(View.GONE);
                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
            }
            else {
               // Items are sorted by addedInfo: an empty value goes to top, the one fixed label
               // goes to related and has its addedInfo cleared first, and any other value goes to
               // similar.
               for (int i = 0; i < animeAllArray.size(); i++) {
                    Anime anime =  animeAllArray.get(i);
                    if (anime.addedInfo.isEmpty())
                        animeRelatedTopArray.add(anime);
                    else if (anime.addedInfo.equals("Podobná anime")) {
                        anime.addedInfo = "";
                        animeRelatedArray.add(anime);
                    }
                    else
                        animeSimilarArray.add(anime);
               }

                // Cleared only on success; on failure the reference still points at the finished
                // task.
                animeTask = null;
                // Each bucket is shown or hidden separately, so any mix of empty and filled rows
                // can appear.
                setArrayToListView(context, animeRelatedTopArray, lvTopRelated, tv3);
                setArrayToListView(context, animeSimilarArray, lvSimilar, tv1);
                setArrayToListView(context, animeRelatedArray, lvRelated, tv2);
            }

            // Hides the progress view in both branches.
            loading.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            animeTask = null;
        }
    }
}
