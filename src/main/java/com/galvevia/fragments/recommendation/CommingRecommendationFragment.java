/*
 * Shows a list of upcoming anime fetched from a server. onCreateView reads the stored uid and
 * token, inflates the layout and starts a background task that sends the action getCommingAnime
 * through JsonParser. That task stores its result in the fragment's animeArray field. Back on the
 * UI thread it binds the list to the ListView, shows the empty-list text when nothing came back
 * and hides the loading panel. onDestroy cancels the task if it is still running.
 */
package com.galvevia.fragments.recommendation;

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

import com.galvevia.JsonParser;
import com.galvevia.R;
import com.galvevia.RecommendationActivity;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CommingRecommendationFragment  extends Fragment {

    /**
     * Credentials read from private shared preferences in onCreateView and sent with the request;
     * uid falls back to 0 and token to an empty string when nothing is stored.
     */
    private String token;
    private int uid;

    private View myFragmentView;
    private View includedLayout;

    /**
     * Starts as an empty list so the adapter always gets a non-null list, even when the request
     * throws before the task assigns a new one; the task replaces the whole list rather than
     * filling it.
     */
    private List<Anime> animeArray;

    /**
     * Non-null from its creation in onCreateView until onPostExecute clears it; onDestroy relies
     * on this to decide whether there is work to cancel.
     */
    private CommingAnimeTask commingAnimeTask;
    private ListView lv;

    private AnimeAdapter ad;

    private LinearLayout loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animeArray = new ArrayList<>();

        ad = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RecommendationActivity activity = (RecommendationActivity) getActivity();

        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        // Read on every view creation, so credentials stored after the fragment first appeared are
        // used once its view is rebuilt.
        this.uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);
        this.token = sharedPref.getString(getActivity().getResources().getString(R.string.token), "");

        myFragmentView = inflater.inflate(R.layout.fragment_recommendation_this_year, container,
                false);
        // The list, its title and its empty-list text live inside an included layout, so they are
        // looked up from it rather than from the root view.
        includedLayout = myFragmentView.findViewById(R.id.id_of_anime_this_year_list);

        ((TextView)includedLayout.findViewById(R.id.list_name)).setVisibility(View.GONE);

        // Stays visible until onPostExecute hides it, whatever the outcome of the load.
        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        //Récupération de la listView de la liste incluse
        lv = (ListView) includedLayout.findViewById(R.id.list);

        // A fresh task is started each time the view is created, so rebuilding the view sends a
        // new request.
        commingAnimeTask = new CommingAnimeTask(getActivity());
        commingAnimeTask.execute((Void) null);


        return myFragmentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled; a cancelled AsyncTask does not call onPostExecute, so
        // the views are not touched after the fragment is destroyed.
        if(commingAnimeTask != null && commingAnimeTask.getStatus() == AsyncTask.Status.RUNNING){
            commingAnimeTask.cancel(true);
        }
    }

    /**
     * Loads the upcoming anime list asynchronously,
     * using the user's uid and token
     */
    private class CommingAnimeTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;

        private JsonParser jsonParser;
        public CommingAnimeTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        /**
         * The uid and token keys come from the same string resources used as preference keys, so
         * the request names match the stored names.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                HashMap<String, String> param = new HashMap<>();

                param.put("action", "getCommingAnime");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                animeArray = this.jsonParser.getAnimeList(getResources()
                        .getString(R.string.url), param, true);

            } catch (Exception e) {
                // Any failure in building the request, the network call or parsing ends here and
                // reports false.
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty result counts as a failure, so zero items gives false and onPostExecute
            // shows the empty-list message.
            if (animeArray.size() > 0) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that onDestroy no longer finds a task to cancel.
            commingAnimeTask = null;
            //Création de l'adapter
            if (uid == 0) {
                // The adapter is built even on failure, binding the ListView to whatever
                // animeArray holds, which is the initial empty list if the request threw.
                ad = new AnimeAdapter(context, R.layout.anime_list_item, animeArray);
            } else {
                ad = new AnimeAdapter(context, R.layout.anime_list_item, animeArray);
            }
            //On attribut à notre listView l'adapter que l'on vient de créer
            lv.setAdapter(ad);

            // False covers both an exception and an empty response; either way the empty_list text
            // becomes visible.
            if (!success) {
                ((TextView) includedLayout.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
            }
            loading.setVisibility(View.GONE);
        }

    }

}
