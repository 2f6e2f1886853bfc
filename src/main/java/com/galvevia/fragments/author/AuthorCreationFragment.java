/*
 * Lists the anime an author took part in, split by role into eight sections. onCreateView reads
 * the author id from AuthorActivity and finds a header and a ListView for each role inside eight
 * included layouts that share the same inner ids. When the fragment first becomes visible,
 * AnimeCreationTask reads the stored uid and token, posts them with the author id, and receives
 * one combined anime list. On the UI thread each item is routed by its addedInfo code into one
 * role list. Each list is bound to its section, or the section is hidden if the list is empty; an
 * empty or failed result shows the empty_list message instead.
 */
package com.galvevia.fragments.author;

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

import com.galvevia.AuthorActivity;
import com.galvevia.JsonParser;
import com.galvevia.ListUtils;
import com.galvevia.R;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AuthorCreationFragment extends Fragment {

    /**
     * Author id from AuthorActivity, sent as the tid parameter.
     */
    private int tid;

    private View myFragmentView;
    private AnimeCreationTask creationTask;
    private boolean isFragmentVisible = false;
    /**
     * animeAllArray is replaced by the server list in doInBackground; the eight role lists start
     * empty in onCreate and are filled only in onPostExecute.
     */
    private List<Anime>
            animeAllArray,
            animeStudioArray,
            animeAnimationArray,
            animeDirectArray,
            animeOriginalArray,
            animeScriptArray,
            animeMusicArray,
            animeSponsorArray,
            animeSingArray;

    private LinearLayout loading;
    /**
     * Each included layout holds its own list_name and list views. They are looked up inside that
     * layout rather than in myFragmentView, where the repeated ids would not tell the sections
     * apart.
     */
    private View
            includedLayout,
            includedLayout2,
            includedLayout3,
            includedLayout4,
            includedLayout5,
            includedLayout6,
            includedLayout7,
            includedLayout8;
    /**
     * Headers tv1 to tv8 pair with lvStudio, lvAnimation, lvDirect, lvOriginal, lvScript, lvMusic,
     * lvSponsor and lvSing in that order, the same order in which onPostExecute calls
     * setArrayToListView.
     */
    private TextView
            tv1,
            tv2,
            tv3,
            tv4,
            tv5,
            tv6,
            tv7,
            tv8;
    private ListView
            lvStudio,
            lvAnimation,
            lvDirect,
            lvOriginal,
            lvScript,
            lvMusic,
            lvSponsor,
            lvSing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animeAllArray = new ArrayList<>();
        animeStudioArray = new ArrayList<>();
        animeAnimationArray = new ArrayList<>();
        animeDirectArray = new ArrayList<>();
        animeOriginalArray = new ArrayList<>();
        animeScriptArray = new ArrayList<>();
        animeMusicArray = new ArrayList<>();
        animeSponsorArray = new ArrayList<>();
        animeSingArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        AuthorActivity activity = (AuthorActivity) getActivity();
        tid = activity.getDataInFragmentAuthorID();

        myFragmentView = inflater.inflate(R.layout.fragment_author_creation, container, false);

        includedLayout = myFragmentView.findViewById(R.id.id_of_author_studio);
        tv1 = (TextView) includedLayout.findViewById(R.id.list_name);
        tv1.setText(getResources().getString(R.string.anime_author_studio));
        lvStudio = (ListView) includedLayout.findViewById(R.id.list);

        includedLayout2 = myFragmentView.findViewById(R.id.id_of_author_animation);
        tv2 = (TextView) includedLayout2.findViewById(R.id.list_name);
        tv2.setText(getResources().getString(R.string.anime_author_animation));
        lvAnimation = (ListView) includedLayout2.findViewById(R.id.list);

        includedLayout3 = myFragmentView.findViewById(R.id.id_of_author_direct);
        tv3 = (TextView) includedLayout3.findViewById(R.id.list_name);
        tv3.setText(getResources().getString(R.string.anime_author_direct));
        lvDirect = (ListView) includedLayout3.findViewById(R.id.list);

        includedLayout4 = myFragmentView.findViewById(R.id.id_of_author_original);
        tv4 = (TextView) includedLayout4.findViewById(R.id.list_name);
        tv4.setText(getResources().getString(R.string.anime_author_original));
        lvOriginal = (ListView) includedLayout4.findViewById(R.id.list);

        includedLayout5 = myFragmentView.findViewById(R.id.id_of_author_script);
        tv5 = (TextView) includedLayout5.findViewById(R.id.list_name);
        tv5.setText(getResources().getString(R.string.anime_author_script));
        lvScript = (ListView) includedLayout5.findViewById(R.id.list);

        includedLayout6 = myFragmentView.findViewById(R.id.id_of_author_music);
        tv6 = (TextView) includedLayout6.findViewById(R.id.list_name);
        tv6.setText(getResources().getString(R.string.anime_author_music));
        lvMusic = (ListView) includedLayout6.findViewById(R.id.list);

        includedLayout7 = myFragmentView.findViewById(R.id.id_of_author_sponsor);
        tv7 = (TextView) includedLayout7.findViewById(R.id.list_name);
        tv7.setText(getResources().getString(R.string.anime_author_sponsor));
        lvSponsor = (ListView) includedLayout7.findViewById(R.id.list);

        includedLayout8 = myFragmentView.findViewById(R.id.id_of_author_sing);
        tv8 = (TextView) includedLayout8.findViewById(R.id.list_name);
        tv8.setText(getResources().getString(R.string.anime_author_sing));
        lvSing = (ListView) includedLayout8.findViewById(R.id.list);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // One-shot trigger: the first call with isVisibleToUser true starts the task and latches
        // isFragmentVisible, so later visibility changes never start another load.
        if (!isFragmentVisible && isVisibleToUser) {
            creationTask= new AnimeCreationTask(getActivity());
            creationTask.execute((Void) null);
        }
        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    /**
     * Binds one role list to its section. An empty list hides both its ListView and its header.
     * Otherwise an AnimeAdapter over anime_list_item rows is set, and ListUtils.setDynamicHeight
     * is called on the list once its adapter is in place.
     */
    private void setArrayToListView(Context context, List<Anime> animeArr, ListView lv, TextView tv) {
        if (animeArr.size() == 0) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            AnimeAdapter ad = new AnimeAdapter(context, R.layout.anime_list_item, animeArr);
            lv.setAdapter(ad);
            ListUtils.setDynamicHeight(lv);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a task still running; AsyncTask skips onPostExecute for a cancelled task.
        if (creationTask != null && creationTask.getStatus() == AsyncTask.Status.RUNNING)
            creationTask.cancel(true);
    }

    private class AnimeCreationTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private int uid;
        private String token;
        private JsonParser jsonParser;

        public AnimeCreationTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected void onPreExecute() {
            // Reads the stored login data on the UI thread before the background work; when
            // nothing is stored, uid falls back to 0 and token to the given default.
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
            token = sharedPref.getString(context.getResources().getString(R.string.token), "");
        }

        @Override
        protected Boolean doInBackground(Void... param) {
            try {

                HashMap<String, String> params = new HashMap<>();
                // The uid and token parameter keys are the same string resources used to read them
                // from the preferences.
                params.put("action", "getAuthorAnime");
                params.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                params.put(context.getResources().getString(R.string.token), token);
                params.put("tid", String.valueOf(tid));

                // Network access and parsing run here; any exception is logged and gives false.
                animeAllArray = jsonParser.getAnimeList(getResources().getString(R.string.url), params, false);

            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            // Success means at least one anime came back, so an empty reply takes the same path as
            // a failure in onPostExecute.
            return animeAllArray.size() > 0;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // A failure or an empty list shows empty_list and hides every header and ListView,
            // leaving only that message.
            if (!success) {
                TextView tv = (TextView) myFragmentView.findViewById(R.id.empty_list);
                tv.setVisibility(View.VISIBLE);

                lvStudio.setVisibility(View.GONE);
                lvAnimation.setVisibility(View.GONE);
                lvDirect.setVisibility(View.GONE);
                lvOriginal.setVisibility(View.GONE);
                lvScript.setVisibility(View.GONE);
                lvMusic.setVisibility(View.GONE);
                lvSponsor.setVisibility(View.GONE);
                lvSing.setVisibility(View.GONE);

                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
                tv4.setVisibility(View.GONE);
                tv5.setVisibility(View.GONE);
                tv6.setVisibility(View.GONE);
                tv7.setVisibility(View.GONE);
                tv8.setVisibility(View.GONE);
            } else {
                // Each item goes to at most one role list by its addedInfo code: 2 original, 3
                // animation, 4 direct, 5 music, 7 studio, 8 sing, 9 script, 10 sponsor. For
                // example, an item with code 7 ends up in the studio section under tv1. Items with
                // any other code match no branch and appear in no section. Routed items have
                // addedInfo blanked before they are added.
                for (int i = 0; i < animeAllArray.size(); i++) {
                    Anime anime = animeAllArray.get(i);
                    if (anime.addedInfo.equals("2")) {
                        anime.addedInfo = "";
                        animeOriginalArray.add(anime);
                    } else if (anime.addedInfo.equals("3")) {
                        anime.addedInfo = "";
                        animeAnimationArray.add(anime);
                    } else if (anime.addedInfo.equals("4")) {
                        anime.addedInfo = "";
                        animeDirectArray.add(anime);
                    } else if (anime.addedInfo.equals("5")) {
                        anime.addedInfo = "";
                        animeMusicArray.add(anime);
                    } else if (anime.addedInfo.equals("7")) {
                        anime.addedInfo = "";
                        animeStudioArray.add(anime);
                    } else if (anime.addedInfo.equals("8")) {
                        anime.addedInfo = "";
                        animeSingArray.add(anime);
                    } else if (anime.addedInfo.equals("9")) {
                        anime.addedInfo = "";
                        animeScriptArray.add(anime);
                    } else if (anime.addedInfo.equals("10")) {
                        anime.addedInfo = "";
                        animeSponsorArray.add(anime);
                    }
                }

                // Cleared once the results are in, so onDestroy finds no task to cancel.
                creationTask = null;

                // Sections are bound in header order, tv1 to tv8; a role with no items has its
                // header and list hidden by setArrayToListView.
                setArrayToListView(context, animeStudioArray, lvStudio, tv1);
                setArrayToListView(context, animeAnimationArray, lvAnimation, tv2);
                setArrayToListView(context, animeDirectArray, lvDirect, tv3);
                setArrayToListView(context, animeOriginalArray, lvOriginal, tv4);
                setArrayToListView(context, animeScriptArray, lvScript, tv5);
                setArrayToListView(context, animeMusicArray, lvMusic, tv6);
                setArrayToListView(context, animeSponsorArray, lvSponsor, tv7);
                setArrayToListView(context, animeSingArray, lvSing, tv8);
            }
            // Runs on both branches, so the loading layout goes away whether the lists or the
            // empty message are shown.
            loading.setVisibility(View.GONE);
        }
    }
}
