/*
 * Loads the people credited on one anime from the server and shows them in eight titled sections
 * on one screen. onCreateView reads the anime id from AnimeActivity and binds each section's
 * heading and list; the first time the fragment becomes visible, setUserVisibleHint starts
 * AuthorTask. The task fetches every author in the background, then files each one into a section
 * list by its addedInfo code on the UI thread and hands each list to setArrayToListView. onDestroy
 * cancels a task still running.
 */
package com.galvevia.fragments.anime;

import android.content.Context;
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
import com.galvevia.lists.Author;
import com.galvevia.lists.AuthorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnimeAuthorsFragment extends Fragment {

    /**
     * Kept so onDestroy can cancel a load in progress; set back to null when the load succeeds or
     * is cancelled.
     */
    private AuthorTask authorTask = null;
    /**
     * Every author the server returned, in server order; the eight section lists below are filled
     * from it only in onPostExecute.
     */
    private List<Author> authorAllArray;
    private List<Author> authorStudioArray;
    private List<Author> authorAnimationArray;
    private List<Author> authorDirectArray;
    private List<Author> authorOriginalArray;
    private List<Author> authorScriptArray;
    private List<Author> authorMusicArray;
    private List<Author> authorSponsorArray;
    private List<Author> authorSingArray;

    /**
     * Anime id taken from the host activity in onCreateView and sent as the aid request parameter.
     */
    private int aid;
    private View myFragmentView;
    private LinearLayout loading;
    /**
     * Latch that turns true the first time the fragment is shown to the user and never goes back,
     * so the data loads once per fragment instance.
     */
    private boolean isFragmentVisible = false;

    /**
     * Each list pairs with one heading by position: lvStudio with tv1, lvAnimation with tv2, and
     * so on through lvSing with tv8, the same pairing onPostExecute uses.
     */
    private ListView lvStudio, lvAnimation, lvDirect, lvOriginal,
                        lvScript, lvMusic, lvSponsor, lvSing;

    private TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8;
    private View includedLayout, includedLayout2, includedLayout3;
    private View includedLayout4, includedLayout5, includedLayout6;
    private View includedLayout7, includedLayout8;

    public AnimeAuthorsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authorAllArray = new ArrayList<>();
        authorStudioArray = new ArrayList<>();
        authorAnimationArray = new ArrayList<>();
        authorDirectArray = new ArrayList<>();
        authorOriginalArray = new ArrayList<>();
        authorScriptArray = new ArrayList<>();
        authorMusicArray = new ArrayList<>();
        authorSponsorArray = new ArrayList<>();
        authorSingArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast throws ClassCastException unless the fragment is hosted by AnimeActivity.
        AnimeActivity activity = (AnimeActivity) getActivity();
        aid = activity.getDataInFragmentAnimeID();
        myFragmentView = inflater.inflate(R.layout.fragment_anime_authors,
                                          container,
                                          false);

        // Every section is an included layout holding its own list_name and list views, so lookups
        // are made inside the include to get the right pair.
        includedLayout = myFragmentView.findViewById(R.id.id_of_anime_author_studio);
        tv1 = (TextView) includedLayout.findViewById(R.id.list_name);
        tv1.setText(getResources().getString(R.string.anime_author_studio));
        lvStudio = (ListView) includedLayout.findViewById(R.id.list);

        includedLayout2 = myFragmentView.findViewById(R.id.id_of_anime_author_animation);
        tv2 = (TextView) includedLayout2.findViewById(R.id.list_name);
        tv2.setText(getResources().getString(R.string.anime_author_animation));
        lvAnimation = (ListView) includedLayout2.findViewById(R.id.list);

        includedLayout3 = myFragmentView.findViewById(R.id.id_of_anime_author_direct);
        tv3 = (TextView) includedLayout3.findViewById(R.id.list_name);
        tv3.setText(getResources().getString(R.string.anime_author_direct));
        lvDirect = (ListView) includedLayout3.findViewById(R.id.list);

        includedLayout4 = myFragmentView.findViewById(R.id.id_of_anime_author_original);
        tv4 = (TextView) includedLayout4.findViewById(R.id.list_name);
        tv4.setText(getResources().getString(R.string.anime_author_original));
        lvOriginal = (ListView) includedLayout4.findViewById(R.id.list);

        includedLayout5 = myFragmentView.findViewById(R.id.id_of_anime_author_script);
        tv5 = (TextView) includedLayout5.findViewById(R.id.list_name);
        tv5.setText(getResources().getString(R.string.anime_author_script));
        lvScript = (ListView) includedLayout5.findViewById(R.id.list);

        includedLayout6 = myFragmentView.findViewById(R.id.id_of_anime_author_music);
        tv6 = (TextView) includedLayout6.findViewById(R.id.list_name);
        tv6.setText(getResources().getString(R.string.anime_author_music));
        lvMusic = (ListView) includedLayout6.findViewById(R.id.list);

        includedLayout7 = myFragmentView.findViewById(R.id.id_of_anime_author_sponsor);
        tv7 = (TextView) includedLayout7.findViewById(R.id.list_name);
        tv7.setText(getResources().getString(R.string.anime_author_sponsor));
        lvSponsor = (ListView) includedLayout7.findViewById(R.id.list);

        includedLayout8 = myFragmentView.findViewById(R.id.id_of_anime_author_sing);
        tv8 = (TextView) includedLayout8.findViewById(R.id.list_name);
        tv8.setText(getResources().getString(R.string.anime_author_sing));
        lvSing = (ListView) includedLayout8.findViewById(R.id.list);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Starts a load only on the first visible call; for calls false, true, false, true the
        // task runs once, at the second call.
        if (!isFragmentVisible && isVisibleToUser) {
            authorTask = new AuthorTask(getActivity());
            authorTask.execute((Void) null);
        }

        // Once the latch is true, later calls with false cannot clear it.
        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    private class AuthorTask extends AsyncTask<Void, Void, Boolean> {
        private JsonParser jsonParser;
        private Context context;

        public AuthorTask(Context context) {
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Request parameters: a fixed action name plus the anime id as text.
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getAnimeAuthor");
                param.put("aid", String.valueOf(aid));

                authorAllArray = jsonParser.getAuthorList(getResources().getString(R.string.url), param, false);
            } catch (Exception e) {
                // String.valueOf writes the text "null" when the exception has no message.
                Log.d ("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty list counts as failure, so the screen shows the empty message instead of
            // eight empty sections.
            return (authorAllArray.size() > 0) ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure or no data, show the empty_list text and hide every section list and
            // heading.
            if (!success) {
                TextView emptyList = (TextView) myFragmentView.findViewById(R.id.empty_list);
                emptyList.setVisibility(View.VISIBLE);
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
                // Files each author by its code: for example "7" goes to the studio list and "10"
                // to the sponsor list. A code with no branch, such as "1" or "6", puts the author
                // in no section, so it is never shown.
                for (int i = 0; i < authorAllArray.size(); i++) {
                    Author author = authorAllArray.get(i);

                    if (author.addedInfo.equals("2")){
                        // The code is cleared once the author is filed, so the adapter receives
                        // authors with an empty addedInfo.
                        author.addedInfo = "";
                        authorOriginalArray.add(author);
                    } else if (author.addedInfo.equals("3")) {
                        author.addedInfo = "";
                        authorAnimationArray.add(author);
                    } else if (author.addedInfo.equals("4")) {
                        author.addedInfo = "";
                        authorDirectArray.add(author);
                    } else if (author.addedInfo.equals("5")) {
                        author.addedInfo = "";
                        authorMusicArray.add(author);
                    } else if (author.addedInfo.equals("7")) {
                        author.addedInfo = "";
                        authorStudioArray.add(author);
                    } else if (author.addedInfo.equals("8")) {
                        author.addedInfo = "";
                        authorSingArray.add(author);
                    } else if (author.addedInfo.equals("9")) {
                        author.addedInfo = "";
                        authorScriptArray.add(author);
                    } else if (author.addedInfo.equals("10")) {
                        author.addedInfo = "";
                        authorSponsorArray.add(author);
                    }
                }

                // Cleared before the lists are bound so onDestroy no longer treats this task as
                // one to cancel.
                authorTask = null;
                // Each call passes the section's list with its matching ListView and heading; a
                // mismatched pair would show one role's people under another role's title.
                setArrayToListView(this.context, authorStudioArray, lvStudio, tv1);
                setArrayToListView(this.context, authorAnimationArray, lvAnimation, tv2);
                setArrayToListView(this.context, authorDirectArray, lvDirect, tv3);
                setArrayToListView(this.context, authorOriginalArray, lvOriginal, tv4);
                setArrayToListView(this.context, authorScriptArray, lvScript, tv5);
                setArrayToListView(this.context, authorMusicArray, lvMusic, tv6);
                setArrayToListView(this.context, authorSponsorArray, lvSponsor, tv7);
                setArrayToListView(this.context, authorSingArray, lvSing, tv8);
            }

            // Runs in both branches, so the loading indicator goes away whether or not data
            // arrived.
            loading.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // After cancel, AsyncTask calls this instead of onPostExecute, so the lists stay
            // unbound.
            authorTask = null;
        }
    }

    private void setArrayToListView(Context context,
                                    List<Author> authorArr,
                                    ListView lv,
                                    TextView tv) {
        // An empty section hides both its list and its heading so no title appears with nothing
        // under it.
        if (authorArr.size() == 0) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            AuthorAdapter ad = new AuthorAdapter(context,
                    R.layout.author_list_item,
                    authorArr);
            lv.setAdapter(ad);
            // Called after the adapter is set, so ListUtils.setDynamicHeight sees the list's
            // items.
            ListUtils.setDynamicHeight(lv);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a task in RUNNING status is cancelled; cancel(true) may also interrupt the thread
        // doing the request.
        if (authorTask != null && authorTask.getStatus() == AsyncTask.Status.RUNNING) {
            authorTask.cancel(true);
        }
    }
}
