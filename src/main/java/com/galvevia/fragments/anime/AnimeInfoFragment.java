/*
 * Shows one anime's details in a fragment and lets a logged-in user rate it, set its animelist
 * state and share it. Creating the view starts AnimeTask, which posts "getAnime" for the
 * activity's anime id, fills the fragment's text fields and the shared episodeArray, and hands
 * that list to an EpisodeAdapter. The rank and animelist dialogs start AnimeRankAnimelistTask,
 * whose onPostExecute rewrites the same fragment state (rank, animelistSelected, statusText,
 * button text and colour). Both inner task classes read and write the fragment's fields directly,
 * so those fields carry state between the dialogs and the network results.
 */
package com.galvevia.fragments.anime;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.AnimeActivity;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.ListUtils;
import com.galvevia.R;
import com.galvevia.lists.Episode;
import com.galvevia.lists.EpisodeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnimeInfoFragment extends Fragment {

    private ListView lv;
    private ImageView coverView;
    private TextView yearTextView, typeTextView, episodeTextView, timeTextView, tagTextView, anotationTextView, anotationMore;
    private LinearLayout anotationContextView, loading;
    private View myFragmentView;
    private List<Episode> episodeArray;
    private AnimeTask animeTask = null;
    /**
     * aid is the anime id read from the host activity; uid 0 is the preference default and means
     * no user is logged in.
     */
    private int aid, uid;
    private AppCompatButton btnRank, btnAnimlist, btnShare;
    private SeekBar seek;
    private TextView rankValue;
    private View includedLayout;
    /**
     * anotation is what the text view shows while collapsed, and full_anotation is the complete
     * text; the click listener swaps between them.
     */
    private String anotation, full_anotation, animeName, animeYear, token;
    private int rank, animelistSelected;
    /**
     * moreText is set only when the fetched text was shortened; anotationShow tracks whether the
     * full text is currently shown.
     */
    private boolean anotationShow, moreText;
    /**
     * Texts longer than this many characters are cut to their first 170 characters plus "..." when
     * collapsed.
     */
    static int maxShortTextLen = 170;
    /**
     * Null while the anime is not in the user's animelist; a non-null value switches the animelist
     * dialog to edit mode with the removal option.
     */
    public String statusText;
    final CharSequence[] choiceList = {"Zhlédnuto", "Rozkoukáno", "Chci vidět", "Pozastaveno", "Zahozeno"};
    /**
     * Same five states plus a sixth entry; its index 5 is what AnimeRankAnimelistTask treats as
     * removal from the animelist.
     */
    final CharSequence[] choiceListEdit = {choiceList[0], choiceList[1], choiceList[2], choiceList[3], choiceList[4], "Odebrat z animelistu"};

    /**
     * Sets defaults before the view exists: no selected state, an empty token, and rank -1, which
     * means the user has no rating yet.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        episodeArray = new ArrayList<>();
        anotationShow = false;
        moreText = false;
        animelistSelected = 0;
        token = "";
        rank = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The host must be an AnimeActivity, or this cast throws ClassCastException.
        AnimeActivity activity = (AnimeActivity) getActivity();
        aid = activity.getDataInFragmentAnimeID();

        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_anime_info, container, false);

        // Login data comes from private preferences; a missing uid gives 0 and a missing token
        // gives an empty string.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getActivity().getResources().getString(R.string.token), "");

        includedLayout = myFragmentView.findViewById(R.id.id_of_anime_episode_list);
        TextView episodeListTitle = (TextView)includedLayout.findViewById(R.id.list_name);
        episodeListTitle.setText(getResources().getString(R.string.episode_list_title));

        lv = (ListView)includedLayout.findViewById(R.id.list);
        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        coverView = (ImageView) myFragmentView.findViewById(R.id.anime_info_cover);
        typeTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_type);
        yearTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_year);
        episodeTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_episode);
        timeTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_time);
        tagTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_tag);
        anotationTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_anotation);
        anotationMore = (TextView) myFragmentView.findViewById(R.id.anime_info_anotation_more);
        anotationContextView = (LinearLayout) myFragmentView.findViewById(R.id.anime_info_anotation_context);

        // Tapping the text area toggles collapsed and full text, but only when the text was
        // actually shortened; a short text ignores the tap.
        anotationContextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(moreText){
                    if(!anotationShow){
                        anotationMore.setVisibility(View.GONE);
                        anotationTextView.setText(Html.fromHtml(full_anotation));
                        anotationShow = true;
                    }
                    else{
                        anotationMore.setVisibility(View.VISIBLE);
                        anotationTextView.setText(Html.fromHtml(anotation));
                        anotationShow = false;
                    }
                }
            }
        });

        btnRank =  (AppCompatButton)myFragmentView.findViewById(R.id.anime_info_button_rank);
        btnAnimlist = (AppCompatButton)myFragmentView.findViewById(R.id.anime_info_button_animelist);
        btnShare = (AppCompatButton)myFragmentView.findViewById(R.id.anime_info_button_share);

        // Without a logged-in user the rank and animelist buttons stay disabled; AnimeTask enables
        // them again only when uid is non-zero.
        if(uid == 0){
            btnRank.setEnabled(false);
            btnAnimlist.setEnabled(false);
        }

        btnRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uid != 0)
                    ShowRankDialog();
                else
                    (new JsonParser(v.getContext())).notLoged(v.getContext());
            }
        });

        btnAnimlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(uid != 0)
                    ShowAnimelistDialog();
                else
                    (new JsonParser(v.getContext())).notLoged(v.getContext());
            }
        });

        // The share text uses animeName and animeYear, which AnimeTask sets only after a
        // successful load, so an earlier tap shares "null" in their place.
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        "Anime: " + animeName + " (" + animeYear + ")\n" +
                                "http://anime.anisite.example/anime.php?anime=" + aid);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_dialog_title)));
            }
        });


        // The details load runs in the background each time the view is created; onDestroy cancels
        // it if it is still running.
        animeTask = new AnimeTask(getActivity(), uid, token);
        animeTask.execute((Void) null);

        // The activity can ask for the rank dialog to open at once; it may open before the load
        // finishes, so rank can still be -1 and the seek bar keeps its layout default.
        if(uid != 0 && activity.getRankRequest()){
            ShowRankDialog();
        }

        return myFragmentView;
    }

    /**
     * Builds a rating dialog with a seek bar preset to the current rank; confirming sends the
     * chosen value as a rank action (0) through AnimeRankAnimelistTask.
     */
    public void ShowRankDialog(){
        AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService( getActivity().LAYOUT_INFLATER_SERVICE );
        View Viewlayout = inflater.inflate(R.layout.dialog_rank,
                (ViewGroup)getActivity().findViewById(R.id.layout_dialog));

        rankValue = (TextView)Viewlayout.findViewById(R.id.rankValue);
        popDialog.setIcon(android.R.drawable.btn_star_big_on);
        popDialog.setTitle(getActivity().getResources().getString(R.string.ranking_title_anime));
        popDialog.setView(Viewlayout);
        seek = (SeekBar)Viewlayout.findViewById(R.id.seekBar);
        // rank -1 means no rating, so the label shows 0 instead of moving the seek bar.
        if(rank != -1){
            seek.setProgress(rank);
            rankValue.setText(getResources().getString(R.string.rank_value, rank));
        }
        else{
            rankValue.setText(getResources().getString(R.string.rank_value, 0));
        }

        // Keeps the label in step with the bar while it is dragged; only the value read when OK is
        // pressed is sent.
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                rankValue.setText(getResources().getString(R.string.rank_value, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Button OK
        popDialog.setPositiveButton(getActivity().getResources().getString(R.string.ranking),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // The value is read at the moment of confirmation, so dragging and then
                        // cancelling sends nothing.
                        int value = seek.getProgress();
                        (new AnimeRankAnimelistTask(getContext(), uid, token, 0, value)).execute((Void) null);

                        dialog.dismiss();
                    }
                });

        popDialog.setNegativeButton(getActivity().getResources().getString(R.string.not_continue),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = popDialog.create();
        // Button colours can only be set once the dialog is shown, because getButton returns the
        // buttons only after that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });

        dialog.show();

    }
    /**
     * Chooses between add mode (five states) and edit mode (the five plus removal) by whether
     * statusText is null, preselecting animelistSelected.
     */
    public void ShowAnimelistDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String positiveButtonText = "";
        if(statusText != null){
            builder.setTitle(getActivity().getResources().getString(R.string.edit_animelist));
            positiveButtonText = getActivity().getResources().getString(R.string.edit_list_button);
        }
        else{
            builder.setTitle(getActivity().getResources().getString(R.string.add_to_animelist));
            positiveButtonText = getActivity().getResources().getString(R.string.add_to_animelist);
        }

        // Each tap writes animelistSelected straight away, so a choice made and then cancelled
        // stays selected the next time the dialog opens.
        builder.setSingleChoiceItems(statusText != null ? choiceListEdit : choiceList, animelistSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                animelistSelected = id;
            }

        }).setCancelable(false).setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Choosing the first state goes to a follow-up question about marking all
                // episodes; any other index, including 5 for removal, is sent directly as state
                // action 1.
                if(animelistSelected == 0){
                    ShowAnimelistCheckAllEpisodesDialog();
                }
                else{
                    (new AnimeRankAnimelistTask(getContext(), uid, token, 1, animelistSelected)).execute((Void) null);
                }

            }
        }).setNegativeButton(getActivity().getResources().getString(R.string.not_continue), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                return;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });

        dialog.show();
    }

    /**
     * Asks whether all episodes should be marked along with the first state: yes sends action 2
     * (which adds the episode flag), no sends plain state action 1, both with state 0.
     */
    public void ShowAnimelistCheckAllEpisodesDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getActivity().getResources().getString(R.string.add_to_animelist_watched));
        builder.setMessage(getActivity().getResources().getString(R.string.add_to_animelist_watched_text));

        builder.setCancelable(false).setPositiveButton(
                getActivity().getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        (new AnimeRankAnimelistTask(getContext(), uid, token, 2, 0)).execute((Void) null);
                    }
                }).setNegativeButton(getActivity().getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                (new AnimeRankAnimelistTask(getContext(), uid, token, 1, 0)).execute((Void) null);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });

        dialog.show();
    }

    /**
     * Cancels only a running load; AnimeTask sets animeTask to null when it finishes or is
     * cancelled, so finished tasks are skipped here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(animeTask != null && animeTask.getStatus() == AsyncTask.Status.RUNNING){
            animeTask.cancel(true);
        }
    }

    /**
     * Sends a rank or animelist change for the current aid and updates the buttons from the
     * server's answer; action 0 means rank, 1 means set state, and 2 means set state and mark
     * episodes.
     */
    public class AnimeRankAnimelistTask extends AsyncTask<Void, Void, Integer> {
        private Context context;
        private JsonParser jsonParser;
        private int uid;
        private String token;
        private int action, rankValueORAnimelistType, id;

        /**
         * rankValueORAnimelistType holds the rating for action 0 and the state index (0 to 5) for
         * actions 1 and 2.
         */
        public AnimeRankAnimelistTask(Context context, int uid, String token, int action, int rankValueORAnimelistType) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.uid = uid;
            this.token = token;
            this.action = action;
            this.rankValueORAnimelistType = rankValueORAnimelistType;
        }

        /**
         * Returns 0, 1 or 2 for the server results "rankOk", "alOk" and "alOkEp", and -1 for an
         * unknown action, a null response, any exception or any other result; for example a
         * "alOkEp" reply gives 2.
         */
        @Override
        protected Integer doInBackground(Void... params) {


            String res = "";

            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("aid", String.valueOf(aid));

                // Actions 1 and 2 send the same request; action 2 only adds "episode"="true".
                if(action == 0){
                    param.put("action", "rankAnime");
                    param.put("rank", String.valueOf(rankValueORAnimelistType));
                }
                else if(action == 1 || action == 2){
                    param.put("action","animelistState");
                    param.put("state", String.valueOf(rankValueORAnimelistType));
                    if(action == 2){
                        param.put("episode", "true");
                    }
                }
                else
                    return -1;

                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param);

                if(json == null)
                    return -1;
                // A missing "result" leaves res empty, which maps to -1 below.
                if(json.get("result") != null){
                    res = json.get("result").toString();
                }
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return -1;
            }

            return res.equals("rankOk") ? 0 : res.equals("alOk") ? 1 : res.equals("alOkEp") ? 2 : -1;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // For a saved rating of 7 the button reads "7/10" and rank becomes 7, so the next rank
            // dialog starts at 7.
            if(success == 0){
                //saved
                Toast.makeText(context, context.getResources().getString(R.string.rank_saved), Toast.LENGTH_LONG).show();
                btnRank.setText(String.valueOf(rankValueORAnimelistType) + "/10");
                rank = rankValueORAnimelistType;
            }
            else if(success == 1 || success == 2){
                // State 5 is the removal entry of the edit list, so it gets the removal message;
                // every other state gets the added message.
                if(rankValueORAnimelistType == 5)
                    Toast.makeText(context, context.getResources().getString(R.string.anime_removed_from_animelsit), Toast.LENGTH_LONG).show();
                else
                    Toast.makeText(context, context.getResources().getString(R.string.anime_added_to_animelsit), Toast.LENGTH_LONG).show();
                // The label is taken from the dialog selection before animelistSelected is
                // overwritten with the confirmed state; both are 0 on the all-episodes path.
                String btnText = choiceListEdit[animelistSelected].toString();
                statusText = btnText;
                animelistSelected = rankValueORAnimelistType;
                // Colours follow the state index: 0 blue, 1 green, 2 yellow, 3 orange, 4 red,
                // matching the mapping AnimeTask uses for the loaded status.
                switch (rankValueORAnimelistType){
                    case 0:
                        btnAnimlist.setTextColor(context.getResources().getColor(R.color.blueState));
                        break;
                    case 1:
                        btnAnimlist.setTextColor(context.getResources().getColor(R.color.greenState));
                        break;
                    case 2:
                        btnAnimlist.setTextColor(context.getResources().getColor(R.color.yellowState));
                        break;
                    case 3:
                        btnAnimlist.setTextColor(context.getResources().getColor(R.color.orangeState));
                        break;
                    case 4:
                        btnAnimlist.setTextColor(context.getResources().getColor(R.color.redState));
                        break;
                    // Removal puts the button back to its default text and colour, clears
                    // statusText so the next dialog is in add mode, resets the selection, and
                    // clears all watched flags.
                    case 5:
                        btnAnimlist.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
                        btnText = context.getResources().getString(R.string.button_title_to_animelist);
                        statusText = null;
                        animelistSelected = 0;
                        editEpisodeList(0);
                        break;
                }
                btnAnimlist.setText(btnText);

                // Only the all-episodes result combined with state 0 marks the episodes as watched
                // locally.
                if(success == 2 && rankValueORAnimelistType == 0){
                    editEpisodeList(1);
                }
            }
            else{
                //error
                jsonParser.infoDialogDinamic(context, context.getResources().getString(R.string.saving_error_title), context.getResources().getString(R.string.saving_error_text), context.getResources().getString(R.string.continue_text));
            }
        }
    }

    /**
     * Loads one anime with a "getAnime" request and, on the UI thread, fills the cover, text
     * fields, buttons and episode list; success needs a parsed, non-zero "aId".
     */
    public class AnimeTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private int id;
        private String name, type, year, episodes_num, time, tags;
        private String cover;
        private char status;
        private String statusString;
        private int evalue;
        private JsonParser jsonParser;
        private ImageStorage imgStor;
        private int uid;
        private String token;

        /**
         * uid and token are copied in when the task is built, so a login change while it runs does
         * not affect this request.
         */
        public AnimeTask(Context context, int uid, String token) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.imgStor = new ImageStorage(context);
            this.uid = uid;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getAnime");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("aid", String.valueOf(aid));
                // A null response makes the next line throw, which the catch turns into false.
                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param, true);

                id = Integer.parseInt(json.get("aId").toString());
                name = json.get("nazev").toString();
                type = json.get("typ").toString();
                year = json.get("rok").toString();
                episodes_num = json.get("epizody").toString();
                time = json.get("cas").toString();
                full_anotation = json.get("popis").toString();
                // For example, a 200-character text becomes its first 170 characters plus "..."
                // and sets moreText; a text of 170 characters or fewer is used unchanged.
                if(full_anotation.length() > maxShortTextLen){
                    anotation = full_anotation.substring(0,maxShortTextLen) + "...";
                    moreText = true;
                }
                else{
                    anotation = full_anotation;
                }
                // Only the first character of "status" is kept; an empty status string throws and
                // fails the whole load.
                status = json.get("status").toString().charAt(0);
                statusString = json.get("statusStr").toString();
                evalue = json.getInt("hodnoceni");
                tags = json.get("tag").toString();
                // The cover key is the anime id plus "-anime", used both in the image address and
                // as the stored image's name.
                cover = String.valueOf(id) + "-anime";
                // Episodes are appended to the fragment's shared list from the background thread;
                // the adapter is attached to it only in onPostExecute.
                JSONArray episodesArr = new JSONArray(json.get("epizodyList").toString());

                Log.w("Episodes", String.valueOf(episodesArr.length()) + " ");
                if (episodesArr != null) {
                    for (int i = 0; i < episodesArr.length(); i++) {
                        JSONObject jsonobject = episodesArr.getJSONObject(i);
                        int episodeId = Integer.parseInt(jsonobject.get("eId").toString());
                        String episodeNumberString = jsonobject.get("cislo").toString();
                        String episodeName = jsonobject.get("nazev").toString();
                        String episodeTime = jsonobject.get("doba").toString();
                        // "zhlednuto" must parse as an integer, or the whole load fails through
                        // the catch.
                        int episodeWatched = Integer.parseInt(jsonobject.get("zhlednuto").toString());

                        episodeArray.add(new Episode(episodeId, episodeNumberString, episodeName, episodeTime, episodeWatched));
                    }
                }

            } catch (Exception e) {
                Log.d("Exception get anime", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
            // An id of 0 counts as failure even when every field parsed.
            return id != 0 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so onDestroy no longer tries to cancel a finished task.
            animeTask = null;
            // On failure nothing is filled in and the loading indicator stays visible.
            if (success) {
                animeName = name;
                animeYear = year;
                imgStor.setImg("http://anisite.example/anime-img/"+cover+".jpg", coverView, cover, 'a', true);
                typeTextView.setText(type);
                yearTextView.setText(year);
                episodeTextView.setText(episodes_num);
                timeTextView.setText(time);
                tagTextView.setText(tags);
                anotationTextView.setText(Html.fromHtml(anotation));
                if(uid != 0){
                    btnRank.setEnabled(true);
                    btnAnimlist.setEnabled(true);
                }
                if(moreText){
                    anotationMore.setVisibility(View.VISIBLE);
                }
                // -1 means no rating; any other value becomes both the button text and the rank
                // preset for the dialog.
                if(evalue != -1){
                    btnRank.setText(evalue + "/10");
                    rank = evalue;
                }

                // 'x' means the anime is not in the animelist, leaving statusText null; any other
                // letter sets statusText, even one not matched by the switch, which then keeps the
                // default colour and selection.
                if(status != 'x'){
                    // Each letter maps to an index of choiceList: 'z' 0, 'r' 1, 'c' 2, 'p' 3, 'd'
                    // 4, so the dialog opens on the saved state.
                    switch (status){
                        case 'r':
                            btnAnimlist.setTextColor(context.getResources().getColor(R.color.greenState));
                            animelistSelected = 1;
                            break;
                        case 'p':
                            btnAnimlist.setTextColor(context.getResources().getColor(R.color.orangeState));
                            animelistSelected = 3;
                            break;
                        case 'c':
                            btnAnimlist.setTextColor(context.getResources().getColor(R.color.yellowState));
                            animelistSelected = 2;
                            break;
                        case 'z':
                            btnAnimlist.setTextColor(context.getResources().getColor(R.color.blueState));
                            animelistSelected = 0;
                            break;
                        case 'd':
                            btnAnimlist.setTextColor(context.getResources().getColor(R.color.redState));
                            animelistSelected = 4;
                            break;
                    }
                    btnAnimlist.setText(statusString);
                    statusText = statusString;
                }

                // The adapter gets this fragment as well as the list it shares with
                // editEpisodeList.
                EpisodeAdapter ad = new EpisodeAdapter(context, R.layout.episode_list_item, episodeArray, AnimeInfoFragment.this);
                lv.setAdapter(ad);
                loading.setVisibility(View.GONE);
                // Runs after the adapter is set so the height is measured from the filled list.
                ListUtils.setDynamicHeight(lv);
            }
        }

        /**
         * Clears the reference so onDestroy sees no running task.
         */
        @Override
        protected void onCancelled() {
            animeTask = null;
        }
    }

    /**
     * Changes the watched flags in place on the list the adapter shows: add 0 clears every
     * episode, and add 1 marks every episode whose number does not start with 'S'; an empty number
     * string throws.
     */
    private void editEpisodeList(int add){
        for (int i = 0; episodeArray.size() > i; i++){
            Episode ep = episodeArray.get(i);
            if(add == 0)
                ep.watch = 0;
            if(ep.number.charAt(0) != 'S' && add == 1)
                ep.watch = 1;
        }

        // The Episode objects are changed in place, so the rows must be redrawn to show the new
        // flags.
        lv.invalidateViews();
        lv.refreshDrawableState();
    }
}
