/*
 * Shows one character's profile: it loads the data from the server, fills the views, and lets a
 * logged-in user rate the character or set its list state. onCreateView reads the character id
 * from the host activity and the user id and token from shared preferences, wires the views and
 * buttons, and starts CharacterTask. That task parses the JSON in the background and fills the
 * views in onPostExecute. It also writes the fragment's annotation fields, moreText and
 * seiyuuArray, which the click handlers read later. Both dialogs send their choice through
 * CharacterRankCharacterlistTask, which updates rank, characterlistSelected, statusText and the
 * two buttons once the server confirms the change.
 */
package com.galvevia.fragments.character;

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

import com.galvevia.CharacterActivity;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.ListUtils;
import com.galvevia.R;
import com.galvevia.lists.Author;
import com.galvevia.lists.AuthorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CharacterInfoFragment extends Fragment {
    /**
     * Null while the character is not on the user's list, in which case the list dialog opens in
     * add mode. It holds the current state's label once the load or a save reports one, and goes
     * back to null after a removal.
     */
    public String statusText;
    private int uid, pid, characterlistSelected, rank;
    /**
     * full_anotation is the whole description. anotation is the version shown collapsed, cut to
     * maxShortTextLen characters plus "..." when longer. Both are set by the background load and
     * are null until it finishes.
     */
    private String characterName, full_anotation, anotation, token;
    /**
     * Kept so onDestroy can cancel a load that is still running. It is cleared once the load
     * delivers its result.
     */
    private CharacterTask characterTask = null;
    private View myFragmentView, includedLayout;
    /**
     * Filled by CharacterTask on its worker thread and handed to the list adapter in
     * onPostExecute.
     */
    private List<Author> seiyuuArray;
    private int maxShortTextLen = 170;
    private ListView lv;
    private LinearLayout loading, anotationContextView;
    private TextView namesTextView, ageTextView, birthTextView, heightTextView, weightTextView, tagTextView, anotationTextView, anotationMore, rankValue, speciesTextView;
    private SeekBar seek;
    private ImageView coverView;
    /**
     * moreText is true only when the description was truncated; it enables the expand toggle.
     * anotationShow tracks whether the full text is currently shown.
     */
    private boolean anotationShow, moreText;
    /**
     * The position of each entry is the state number sent to the server. 0 to 3 are the list
     * categories, and index 4, present only in the edit list, asks for removal.
     */
    final CharSequence[] choiceList = {"Nejoblíbenější", "Líbí se mi", "Nelíbí se mi", "Nesnáším"}, choiceListEdit = {"Nejoblíbenější", "Líbí se mi", "Nelíbí se mi", "Nesnáším", "Odebrat z characterlistu"};
    private AppCompatButton btnCharacterlist, btnRank, btnShare;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        seiyuuArray = new ArrayList<>();
        anotationShow = false;
        moreText = false;
        // Preselected item of the list dialog. It is later set from the loaded status or the last
        // saved state.
        characterlistSelected = 0;
        token = "";
        // -1 means no rating is known, so the rank dialog starts at 0.
        rank = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the fragment to be hosted by CharacterActivity, which supplies the
        // character id (pid) and display name.
        CharacterActivity activity = (CharacterActivity) getActivity();
        pid = activity.getDataInFragmentCharacterID();
        characterName = activity.getNameInFragmentCharacterID();

        myFragmentView = inflater.inflate(R.layout.fragment_character_info, container, false);
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        // A uid of 0 (the default when nothing is stored) means no user is logged in, and the
        // token then defaults to an empty string.
        uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getActivity().getResources().getString(R.string.token), "");

        includedLayout = myFragmentView.findViewById(R.id.id_of_seiyuu_list);
        TextView listTitle = (TextView) includedLayout.findViewById(R.id.list_name);
        listTitle.setText(getResources().getString(R.string.seiyuu_list_title));
        lv = (ListView) includedLayout.findViewById(R.id.list);

        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);
        coverView = (ImageView) myFragmentView.findViewById(R.id.character_info_cover);
        namesTextView = (TextView) myFragmentView.findViewById(R.id.anime_info_name);
        speciesTextView = (TextView) myFragmentView.findViewById(R.id.character_info_species);
        ageTextView = (TextView) myFragmentView.findViewById(R.id.character_info_age);
        birthTextView = (TextView) myFragmentView.findViewById(R.id.character_info_birth);
        heightTextView = (TextView) myFragmentView.findViewById(R.id.character_info_height);
        weightTextView = (TextView) myFragmentView.findViewById(R.id.character_info_weight);
        tagTextView = (TextView) myFragmentView.findViewById(R.id.character_info_tag);
        anotationTextView = (TextView) myFragmentView.findViewById(R.id.character_info_anotation);
        anotationMore = (TextView) myFragmentView.findViewById(R.id.character_info_anotation_more);
        anotationContextView = (LinearLayout) myFragmentView.findViewById(R.id.character_info_anotation_context);
        // Tapping the description toggles between the short and full text, but only when the load
        // truncated it. Before the load finishes, moreText is false, so the null annotation
        // strings are never passed to Html.fromHtml here.
        anotationContextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreText) {
                    if (!anotationShow) {
                        anotationMore.setVisibility(View.GONE);
                        anotationTextView.setText(Html.fromHtml(full_anotation));
                        anotationShow = true;
                    } else {
                        anotationMore.setVisibility(View.VISIBLE);
                        anotationTextView.setText(Html.fromHtml(anotation));
                        anotationShow = false;
                    }
                }
            }
        });
        btnRank = (AppCompatButton) myFragmentView.findViewById(R.id.character_info_button_rank);
        btnCharacterlist = (AppCompatButton) myFragmentView.findViewById(R.id.character_info_button_characterlist);
        btnShare = (AppCompatButton) myFragmentView.findViewById(R.id.character_info_button_share);

        // Logged-out users get disabled rate and list buttons. The click handlers below still
        // check uid and show the not-logged-in notice instead of a dialog.
        if (uid == 0) {
            btnRank.setEnabled(false);
            btnCharacterlist.setEnabled(false);
        }

        btnRank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uid != 0)
                    ShowRankDialog();
                else
                    new JsonParser(v.getContext()).notLoged(v.getContext());
            }
        });
        btnCharacterlist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (uid != 0)
                    ShowCharacterlistDialog();
                else
                    new JsonParser(v.getContext()).notLoged(v.getContext());
            }
        });
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // The shared text combines the character's name with a profile link built from
                // pid.
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Postava: " + characterName + "\nhttp://apostavy.anime-db.example/postavy.php?postava=" + pid);
                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_dialog_title)));
            }
        });


        // The load starts as soon as the view exists. It captures uid and token, while pid is read
        // from the fragment field inside the task.
        characterTask = new CharacterTask(getActivity(), uid, token);
        characterTask.execute((Void) null);

        return myFragmentView;
    }

    /**
     * Opens a seek-bar dialog for rating the character. The positive button sends the bar's
     * position as the rank (action 0), and CharacterRankCharacterlistTask updates the rank button
     * once the server answers.
     */
    public void ShowRankDialog() {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // seek and rankValue are fragment fields that are reassigned each time the dialog opens.
        // The positive button reads the bar of the dialog currently shown.
        final View Viewlayout = inflater.inflate(R.layout.dialog_rank, (ViewGroup) getActivity().findViewById(R.id.layout_dialog));
        rankValue = (TextView) Viewlayout.findViewById(R.id.rankValue);

        popDialog.setIcon(android.R.drawable.btn_star_big_on);
        popDialog.setTitle(getActivity().getResources().getString(R.string.ranking_title_character));
        popDialog.setView(Viewlayout);

        seek = (SeekBar) Viewlayout.findViewById(R.id.seekBar);
        // A previously loaded or saved rating positions the bar. For example, rank 7 sets progress
        // 7 and the label value 7, while no rating leaves the bar at its default and shows 0.
        if (rank != -1) {
            seek.setProgress(rank);
            rankValue.setText(getResources().getString(R.string.rank_value, rank));
        } else
            rankValue.setText(getResources().getString(R.string.rank_value, 0));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step with the bar while it is dragged.
                rankValue.setText(getResources().getString(R.string.rank_value, progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        popDialog.setPositiveButton(getActivity().getResources().getString(R.string.ranking),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        int value = seek.getProgress();
                        new CharacterRankCharacterlistTask(getContext(), uid, token, 0, value).execute((Void) null);
                        dialog.dismiss();
                    }
                });
        popDialog.setNegativeButton(getActivity().getResources().getString(R.string.not_continue),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        final AlertDialog dialog = popDialog.create();
        // Button colors are set on show because AlertDialog creates its buttons only then, so
        // getButton would return null earlier.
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
     * Opens a single-choice dialog for the character's list state. If statusText is set, the
     * character is already listed, so the dialog offers the extra removal entry and edit titles.
     * Otherwise it shows only the four categories.
     */
    public void ShowCharacterlistDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String buttonText;
        if (statusText != null) {
            builder.setTitle(getActivity().getResources().getString(R.string.edit_characterlist));
            buttonText = getActivity().getResources().getString(R.string.edit_list_button);
        } else {
            builder.setTitle(getActivity().getResources().getString(R.string.add_to_characterlist));
            buttonText = getActivity().getResources().getString(R.string.add_to_characterlist);
        }
        // Selecting an item only records its index. Nothing is sent until the positive button
        // passes that index as the state (action 1).
        builder.setSingleChoiceItems(statusText != null ? choiceListEdit : choiceList, characterlistSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                characterlistSelected = id;
            }
        })
                .setCancelable(false)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new CharacterRankCharacterlistTask(getContext(), uid, token, 1, characterlistSelected).execute((Void) null);
                    }
                })
                .setNegativeButton(getActivity().getResources().getString(R.string.not_continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        final AlertDialog dialog = builder.create();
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
     * Fetches the character in doInBackground and applies it to the fragment's views in
     * onPostExecute. It returns false on any parse or network exception, and on failure the views
     * stay untouched with the loading layout still visible.
     */
    public class CharacterTask extends AsyncTask<Void, Void, Boolean> {
        private int id, evalue;
        private Context context;
        private JsonParser jsonParser;
        private ImageStorage imgStor;
        private int uid;
        private String token;
        private char status;
        /**
         * Parsed values held between the worker thread and onPostExecute. cover is the image key
         * derived from the character id.
         */
        private String name, nick, age, speciese, sex, birthDate, height, weight, tags, cover, statusString;

        public CharacterTask(Context context, int uid, String token) {
            this.context = context;
            jsonParser = new JsonParser(context);
            imgStor = new ImageStorage(context);
            this.uid = uid;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getCharacter");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("pid", String.valueOf(pid));
                // Any missing key in the response makes json.get throw. That lands in the catch
                // below and the load reports failure.
                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param, true);
                id = Integer.parseInt(json.get("pId").toString());
                name = json.get("jmeno").toString();
                nick = json.get("prezdivka").toString();
                age = json.get("vek").toString();
                sex = json.get("pohlavi").toString();
                speciese = json.get("druh").toString();
                birthDate = json.get("narozeni").toString();
                height = json.get("vyska").toString();
                weight = json.get("vaha").toString();
                //charakteristika
                full_anotation = json.get("charakteristika").toString();
                // Example: a 200-character description becomes its first 170 characters plus "..."
                // and sets moreText. A description of exactly 170 characters is shown whole.
                if (full_anotation.length() > maxShortTextLen) {
                    anotation = full_anotation.substring(0, maxShortTextLen) + "...";
                    moreText = true;
                } else
                    anotation = full_anotation;
                //status
                status = json.get("status").toString().charAt(0);
                statusString = json.get("statusStr").toString();
                //evaluation
                evalue = json.getInt("hodnoceni");
                //tags
                tags = json.get("tag").toString();
                cover = String.valueOf(id) + "-apostavy";

                // The seiyuu list is parsed from the string form of the field. Each entry becomes
                // an Author that is appended to the fragment's seiyuuArray.
                JSONArray seiyuuArr = new JSONArray(json.get("seiyuuList").toString());
                if (seiyuuArr != null) {
                    for (int i = 0; i < seiyuuArr.length(); i++) {
                        JSONObject jsonobject = seiyuuArr.getJSONObject(i);
                        int authorId = Integer.parseInt(jsonobject.get("idAutor").toString());
                        String authorName = jsonobject.get("jmeno").toString();
                        int authorStudio = jsonobject.getInt("studio");
                        String authorbirthDate = jsonobject.getString("datum");
                        String authorAddedInfo = jsonobject.getString("info");

                        String authorHodnoceni = jsonobject.getString("hodnoceni");
                        // A numeric rating gets a percent sign, for example "85" becomes "85%",
                        // while "N/A" is kept as it is.
                        if (!authorHodnoceni.equals("N/A"))
                            authorHodnoceni = authorHodnoceni + "%";
                        String authorCover = String.valueOf(authorId) + "-tvurce";

                        seiyuuArray.add(new Author(authorId, authorCover, authorName, authorbirthDate, authorStudio, authorHodnoceni, authorAddedInfo));
                        // Each author's image request is started while the list is still being
                        // parsed, keyed by the same cover name the Author carries.
                        imgStor.setImgInAsynch("http://anime-db.example/tvurce-img/" + authorCover + ".jpg", null, authorCover, 't', true);
                    }
                }
            } catch (Exception e) {
                Log.d("Exception get character", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // The load counts as successful only when the parsed character id is nonzero.
            return id != 0 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field tells onDestroy that there is no running load left to cancel.
            characterTask = null;

            if (success) {
                imgStor.setImg("http://anime-db.example/apostavy-img/" + cover + ".jpg", coverView, cover, 'p', true);
                namesTextView.setText(nick);
                // An empty species hides its view instead of showing a blank line.
                if (!speciese.isEmpty())
                    speciesTextView.setText(speciese);
                else
                    speciesTextView.setVisibility(View.GONE);
                ageTextView.setText(age);
                birthTextView.setText(birthDate);
                // A height or weight of "0" hides both the value and its companion view in the
                // layout.
                if (!height.equals("0"))
                    heightTextView.setText(height);
                else {
                    heightTextView.setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.character_info_height_left).setVisibility(View.GONE);
                }
                if (!weight.equals("0"))
                    weightTextView.setText(weight);
                else {
                    weightTextView.setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.character_info_weight_left).setVisibility(View.GONE);
                }
                tagTextView.setText(tags);
                anotationTextView.setText(Html.fromHtml(anotation));

                if (uid != 0) {
                    btnRank.setEnabled(true);
                    btnCharacterlist.setEnabled(true);
                }
                if (moreText)
                    anotationMore.setVisibility(View.VISIBLE);
                // A known rating shows as, for example, "7/10" and seeds the rank dialog.
                if (evalue != -1) {
                    btnRank.setText(evalue + "/10");
                    rank = evalue;
                }

                // A status of 'x' skips this block, so statusText stays null and the list dialog
                // opens in add mode. Each known letter colors the button and maps to a dialog
                // index: 'f' to 0, 'l' to 1, 'n' to 2 and 'd' to 3. An unknown letter still sets
                // the label but keeps the previous selection and color.
                if (status != 'x') {
                    switch (status) {
                        case 'l':
                            btnCharacterlist.setTextColor(context.getResources().getColor(R.color.blueState));
                            characterlistSelected = 1;
                            break;
                        case 'f':
                            btnCharacterlist.setTextColor(context.getResources().getColor(R.color.greenState));
                            characterlistSelected = 0;
                            break;
                        case 'n':
                            btnCharacterlist.setTextColor(context.getResources().getColor(R.color.orangeState));
                            characterlistSelected = 2;
                            break;
                        case 'd':
                            btnCharacterlist.setTextColor(context.getResources().getColor(R.color.redState));
                            characterlistSelected = 3;
                            break;
                    }
                    btnCharacterlist.setText(statusString);
                    statusText = statusString;
                }

                //list view plneni
                AuthorAdapter ad = new AuthorAdapter(context, R.layout.author_list_item, seiyuuArray);
                // The adapter reads seiyuuArray, which the background step has finished filling by
                // the time onPostExecute runs.
                lv.setAdapter(ad);

                loading.setVisibility(View.GONE);
                // This runs after setAdapter, so the height adjustment works on the filled list.
                ListUtils.setDynamicHeight(lv);
            }
        }
    }

    /**
     * Sends either a rating (action 0) or a list-state change (action 1) for the current pid. The
     * result code is 0 for a saved rank, 1 for a saved list state and -1 for anything else, and
     * onPostExecute shows the matching feedback.
     */
    public class CharacterRankCharacterlistTask extends AsyncTask<Void, Void, Integer> {
        private int rankValueORCharacterlistType, id, uid, action;
        private Context context;
        private JsonParser jsonParser;
        private String token;

        public CharacterRankCharacterlistTask(Context context, int uid, String token, int action, int rankValueORCharacterlistType) {
            this.context = context;
            jsonParser = new JsonParser(context);
            this.uid = uid;
            this.token = token;
            this.action = action;
            this.rankValueORCharacterlistType = rankValueORCharacterlistType;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String res = "";
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("pid", String.valueOf(pid));
                // Any action other than 0 or 1 fails immediately without a request.
                if (action == 0) {
                    param.put("action", "rankCharacter");
                    param.put("rank", String.valueOf(rankValueORCharacterlistType));
                } else if (action == 1) {
                    param.put("action", "characterlistState");
                    param.put("state", String.valueOf(rankValueORCharacterlistType));
                } else {
                    return -1;
                }

                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param);
                if (json == null)
                    return -1;

                // The reply is decoded as "rankOk" giving 0, "chlOk" giving 1, and any other or
                // missing result giving -1.
                if (json.get("result") != null)
                    res = json.get("result").toString();
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return -1;
            }
            return res.equals("rankOk") ? 0 : (res.equals("chlOk") ? 1 : -1);
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // Button and field updates happen only after the server confirms. Any other outcome
            // shows the saving-error dialog and leaves the state unchanged.
            if (success == 0) {
                Toast.makeText(context, context.getResources().getString(R.string.rank_saved), Toast.LENGTH_LONG).show();
                btnRank.setText(rankValueORCharacterlistType + "/10");
                rank = rankValueORCharacterlistType;
            } else if (success == 1) {
                // State 4 is the removal entry: it resets the button color and shows the removed
                // notice, while any other state shows the added notice.
                if (rankValueORCharacterlistType == 4) {
                    btnCharacterlist.setTextColor(context.getResources().getColor(R.color.textColorPrimary));
                    Toast.makeText(context, context.getResources().getString(R.string.character_removed_from_characterlist), Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(context, context.getResources().getString(R.string.character_added_to_characterlist), Toast.LENGTH_LONG).show();

                // The label is taken from the edit list at the chosen index. For removal it is
                // replaced in case 4 below by the generic "add to list" title.
                String btnText = choiceListEdit[characterlistSelected].toString();
                statusText = btnText;
                characterlistSelected = rankValueORCharacterlistType;
                // States 0 to 3 color the button the same way the load colors 'f', 'l', 'n' and
                // 'd'. Removal clears statusText and resets the preselection to 0, so the next
                // dialog opens in add mode.
                switch (characterlistSelected) {
                    case 0:
                        btnCharacterlist.setTextColor(context.getResources().getColor(R.color.greenState));
                        break;
                    case 1:
                        btnCharacterlist.setTextColor(context.getResources().getColor(R.color.blueState));
                        break;
                    case 2:
                        btnCharacterlist.setTextColor(context.getResources().getColor(R.color.orangeState));
                        break;
                    case 3:
                        btnCharacterlist.setTextColor(context.getResources().getColor(R.color.redState));
                        break;
                    case 4:
                        btnText = context.getResources().getString(R.string.button_title_to_characterlist);
                        statusText = null;
                        characterlistSelected = 0;
                        break;
                }
                btnCharacterlist.setText(btnText);
            } else
                jsonParser.infoDialogDinamic(context, context.getResources().getString(R.string.saving_error_title), context.getResources().getString(R.string.saving_error_text), context.getResources().getString(R.string.continue_text));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a load still in progress is cancelled. A cancelled AsyncTask does not run
        // onPostExecute, so no views are touched after the fragment is destroyed.
        if (characterTask != null && characterTask.getStatus() == AsyncTask.Status.RUNNING)
            characterTask.cancel(true);
    }
}
