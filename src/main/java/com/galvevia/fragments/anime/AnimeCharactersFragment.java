/*
 * Loads the characters of one anime and shows them split into main, minor and other sections. The
 * first time the fragment becomes visible, setUserVisibleHint starts CharacterTask; its
 * onPreExecute reads the saved uid and token, doInBackground sends them with the anime id, and
 * onPostExecute files each character into a section by its addedInfo code and binds the non-empty
 * sections. onDestroy cancels a task still running.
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
import com.galvevia.lists.Character;
import com.galvevia.lists.CharacterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AnimeCharactersFragment extends Fragment {

    private CharacterTask characterTask = null;
    /**
     * Every character returned by the server; read only after doInBackground finishes, when
     * onPostExecute splits it into the three section lists.
     */
    private List<Character> characterAllArray;
    private List<Character> characterMainArray;
    private List<Character> characterMinorArray;
    private List<Character> characterOtherArray;

    private int aid;
    private View myFragmentView;
    private LinearLayout loading;
    /**
     * Turns true the first time the fragment is shown and stays true, so characters load at most
     * once per instance.
     */
    private boolean isFragmentVisible = false;

    /**
     * Lists and headings pair by position: lvMain with tv1, lvMinor with tv2, lvOther with tv3.
     */
    private ListView lvMain, lvMinor, lvOther;
    private TextView tv1, tv2, tv3;
    private View includedLayout, includedLayout2, includedLayout3;

    public AnimeCharactersFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        characterAllArray = new ArrayList<>();
        characterMainArray = new ArrayList<>();
        characterMinorArray = new ArrayList<>();
        characterOtherArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        AnimeActivity activity = (AnimeActivity) getActivity();
        // Read before the layout is inflated; doInBackground later sends this value as aid.
        aid = activity.getDataInFragmentAnimeID();
        myFragmentView = inflater.inflate(R.layout.fragment_anime_characters,
                                          container,
                                          false);

        includedLayout = myFragmentView.findViewById(R.id.id_of_anime_character_main);
        tv1 = (TextView) includedLayout.findViewById(R.id.list_name);
        tv1.setText(getResources().getString(R.string.anime_character_main));
        lvMain = (ListView) includedLayout.findViewById(R.id.list);

        includedLayout2 = myFragmentView.findViewById(R.id.id_of_anime_character_minor);
        tv2 = (TextView) includedLayout2.findViewById(R.id.list_name);
        tv2.setText(getResources().getString(R.string.anime_character_minor));
        lvMinor = (ListView) includedLayout2.findViewById(R.id.list);

        includedLayout3 = myFragmentView.findViewById(R.id.id_of_anime_character_other);
        tv3 = (TextView) includedLayout3.findViewById(R.id.list_name);
        tv3.setText(getResources().getString(R.string.anime_character_other));
        lvOther = (ListView) includedLayout3.findViewById(R.id.list);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // A load starts only when the fragment goes from never-shown to visible; later visibility
        // changes start nothing.
        if (!isFragmentVisible && isVisibleToUser) {
            characterTask = new CharacterTask(getActivity());
            characterTask.execute((Void) null);
        }

        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    private class CharacterTask extends AsyncTask<Void, Void, Boolean> {
        private JsonParser jsonParser;
        private Context context;
        /**
         * Filled from SharedPreferences in onPreExecute; the defaults "" and 0 are what get sent
         * if nothing is stored.
         */
        private String token;
        private int uid;

        public CharacterTask(Context context) {
            this.context = context;
            token = "";
            uid = 0;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, so uid and token are set before the
            // request is built; the preferences file and keys are named by string resources.
            SharedPreferences sharedPref =
                    context.getSharedPreferences(
                            context.getResources().getString(
                                            R.string.package_name),
                            context.MODE_PRIVATE);
            uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
            token = sharedPref.getString(context.getResources().getString(R.string.token), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The uid and token go under the same resource-named keys used to read them from
                // preferences, alongside the action name and anime id.
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getAnimeCharacter");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("aid", String.valueOf(aid));

                characterAllArray = jsonParser.getCharacterList(getResources().getString(R.string.url), param, false);
            } catch (Exception e) {
                Log.d ("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty result is treated like a failed request, so only the empty message shows.
            return (characterAllArray.size() > 0) ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Failure hides all three sections and their headings and shows the empty_list text.
            if (!success) {
                TextView emptyList = (TextView) myFragmentView.findViewById(R.id.empty_list);
                emptyList.setVisibility(View.VISIBLE);
                lvMain.setVisibility(View.GONE);
                lvMinor.setVisibility(View.GONE);
                lvOther.setVisibility(View.GONE);

                tv1.setVisibility(View.GONE);
                tv2.setVisibility(View.GONE);
                tv3.setVisibility(View.GONE);
            } else {
                // Code "1" goes to main and "2" to minor; any other value, for example "3", goes
                // to other, so every character lands in exactly one section.
                for (int i = 0; i < characterAllArray.size(); i++) {
                    Character character = characterAllArray.get(i);

                    if (character.addedInfo.equals("1")) {
                        character.addedInfo = "";
                        characterMainArray.add(character);
                    } else if (character.addedInfo.equals("2")) {
                        character.addedInfo = "";
                        characterMinorArray.add(character);
                    } else {
                        // The code is cleared in every branch before the character is added.
                        character.addedInfo = "";
                        characterOtherArray.add(character);
                    }
                }

                // Cleared first, so a later onDestroy finds no task to cancel.
                characterTask = null;
                setArrayToListView(this.context, characterMainArray, lvMain, tv1);
                setArrayToListView(this.context, characterMinorArray, lvMinor, tv2);
                setArrayToListView(this.context, characterOtherArray, lvOther, tv3);
            }

            // The loading indicator is hidden on both success and failure.
            loading.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute after cancel, so the sections are never bound.
            characterTask = null;
        }
    }

    private void setArrayToListView(Context context,
                                    List<Character> characterArr,
                                    ListView lv,
                                    TextView tv) {
        // An empty section hides its list and heading; a non-empty one gets a CharacterAdapter and
        // ListUtils.setDynamicHeight is applied to the list.
        if (characterArr.size() == 0) {
            lv.setVisibility(View.GONE);
            tv.setVisibility(View.GONE);
        } else {
            CharacterAdapter ad = new CharacterAdapter(context,
                    R.layout.character_list_item,
                    characterArr);
            lv.setAdapter(ad);
            ListUtils.setDynamicHeight(lv);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only a task still RUNNING; one that already finished or never started is left
        // alone.
        if (characterTask != null && characterTask.getStatus() == AsyncTask.Status.RUNNING) {
            characterTask.cancel(true);
        }
    }
}
