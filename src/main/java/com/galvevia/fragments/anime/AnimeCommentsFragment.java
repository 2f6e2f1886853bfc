/*
 * Lists the comments on one anime, character or author page and lets a logged-in user add a
 * comment or edit their own. onCreateView gets the subject id and a one-character type from the
 * host activity and reads the stored user id and token. The first time the page becomes visible,
 * AnimeCommentTask fetches the comments off the main thread, binds them to the list and sets
 * userComment when one belongs to the current user. The dialog hands non-blank text to
 * AnimeAddEditCommentTask, which posts it with the id, the type and, if userComment is set, that
 * comment's id, then reloads the list on success. Both tasks read and write this fragment's fields
 * directly.
 */
package com.galvevia.fragments.anime;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.galvevia.AnimeActivity;
import com.galvevia.AuthorActivity;
import com.galvevia.CharacterActivity;
import com.galvevia.JsonParser;
import com.galvevia.R;
import com.galvevia.lists.Comment;
import com.galvevia.lists.CommentAdapter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class AnimeCommentsFragment extends Fragment {

    /**
     * Subject id from the host activity; it stays 0 when the host is none of the three activities
     * checked in onCreateView.
     */
    private int id;
    /**
     * Set from the host activity; AnimeCommentTask maps 'a', 'p' and 't' to request actions, and
     * any other value sends a request with no action at all.
     */
    private char commentType;
    /**
     * 0 means no stored login, because the preference default is 0; the button checks this before
     * opening the dialog.
     */
    private int uid;
    private String token;
    private List<Comment> commentArray;
    /**
     * The current user's own comment from the last load, or null; when set, the dialog opens in
     * edit mode and the save request carries its id.
     */
    private Comment userComment;
    View includedLayout;
    LinearLayout loading;
    ListView lv;
    FloatingActionButton fab;
    private View myFragmentView;
    /**
     * Non-null only while a load is pending; onDestroy uses it to cancel, and the task clears it
     * when it finishes or is cancelled.
     */
    AnimeCommentTask animeCommentTask = null;
    private EditText editText;
    /**
     * Latches true on the first visible hint so the comment list loads once per fragment instance.
     */
    private boolean isFragmentVisible = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        commentArray = new ArrayList<>();
        userComment = null;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Picks the host by its simple class name, so each cast below matches the activity
        // actually attached.
        String activityName = getActivity().getClass().getSimpleName();

        if (activityName.equals("AnimeActivity")) {
            AnimeActivity activity = (AnimeActivity) getActivity();

            id = activity.getDataInFragmentAnimeID();
            commentType = activity.getType();
        }
        else if (activityName.equals("CharacterActivity")) {
            CharacterActivity activity = (CharacterActivity) getActivity();

            id = activity.getDataInFragmentCharacterID();
            commentType = activity.getType();
        }
        else if (activityName.equals("AuthorActivity")) {
            AuthorActivity activity = (AuthorActivity) getActivity();

            id = activity.getDataInFragmentAuthorID();
            commentType = activity.getType();
        }

        // Missing keys give uid 0 and an empty token, which the button treats as logged out.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name),
                Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getActivity().getResources().getString(R.string.token), "");

        Log.w("ACTIVITY", getActivity().getClass().getSimpleName());
        Log.w("CommentType", String.valueOf(commentType));


        // Inflate the layout for this fragment
        myFragmentView = inflater.inflate(R.layout.fragment_anime_comments, container, false);
        includedLayout = myFragmentView.findViewById(R.id.id_of_anime_comment_list);

        ((TextView) includedLayout.findViewById(R.id.list_name)).setVisibility(View.GONE);
        lv = (ListView) includedLayout.findViewById(R.id.list);
        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);
        fab = (FloatingActionButton) myFragmentView.findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A uid of 0 shows the not-logged-in notice instead of the dialog.
                if (uid != 0) {
                    ShowCommentDialog();
                } else
                    new JsonParser(view.getContext()).notLoged(view.getContext());
            }
        });

        return myFragmentView;
    }


    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Trace of hints false, true, false, true: the first false leaves the latch false, the
        // first true starts the load and sets the latch, and every later call does nothing.
        if (!isFragmentVisible && isVisibleToUser) {
            animeCommentTask = new AnimeCommentTask(getActivity());
            animeCommentTask.execute((Void)null);
        }
        if (!isFragmentVisible) {
            isFragmentVisible = isVisibleToUser;
        }
    }

    public void ShowCommentDialog() {
        AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View Viewlayout = inflater
                .inflate(R.layout.dialog_comment,
                        (ViewGroup) getActivity().findViewById(R.id.layout_dialog));

        popDialog.setView(Viewlayout);

        // Kept in a field so the positive-button listener can read the typed text after the dialog
        // is built.
        editText = (EditText) Viewlayout
                .findViewById(R.id.commentText);

        String positiveButtonText;
        // Edit mode puts the existing text in the box and changes the title and button label.
        if (userComment != null) {
            popDialog.setTitle(getActivity().getResources().getString(R.string.comment_title_edit));
            editText.setText(userComment.text);
            positiveButtonText = getActivity().getResources().getString(R.string.edit);
        }
        else {
            popDialog.setTitle(getActivity().getResources().getString(R.string.comment_title_add));
            positiveButtonText = getActivity().getResources().getString(R.string.commenting);
        }

        // Button OK
        popDialog.setPositiveButton(positiveButtonText,
                new DialogInterface.OnClickListener() {

                    // Save button
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        String text = editText.getText().toString();
                        // Whitespace-only input such as "   " trims to empty, so the user gets an
                        // info dialog and no request is sent.
                        if (text != null && !text.trim().isEmpty()) {
                            new AnimeAddEditCommentTask(getContext(), uid, token, text).execute((Void) null);

                        } else {
                            new JsonParser(getActivity()).infoDialogDinamic(getActivity(), getContext().getResources().getString(R.string.empty_comment_title),
                                    getContext().getResources().getString(R.string.empty_comment_text),
                                    getContext().getResources().getString(R.string.continue_text));

                        }
                        // The dialog closes in both branches; the save result is reported later by
                        // the task.
                        dialog.dismiss();

                    }

                })

                // Button Cancel
                .setNegativeButton(getActivity().getResources().getString(R.string.not_continue),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();

                            }
                        });

        final AlertDialog dialog = popDialog.create();

        // The colours are set in onShow because the dialog's buttons are available only once it is
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });

        // show alert
        dialog.show();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a running task is cancelled; after cancel, AsyncTask calls onCancelled instead of
        // onPostExecute, so the views are not touched.
        if (animeCommentTask != null && animeCommentTask.getStatus() == AsyncTask.Status.RUNNING) {
            animeCommentTask.cancel(true);
        }
    }

    /**
     * Fetches the comments for id and commentType, binds them to the list and finds the current
     * user's comment.
     */
    private class AnimeCommentTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;


        public AnimeCommentTask(Context context) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            try {
                HashMap<String, String> param = new HashMap<>();
                // 'a' sends aid, 'p' sends pid and 't' sends tid, each with its own action name.
                if (commentType == 'a') {
                    param.put("action", "getAnimeComment");
                    param.put("aid", String.valueOf(id));

                }
                else if (commentType == 'p') {
                    param.put("action", "getCharacterComment");
                    param.put("pid", String.valueOf(id));
                }
                else if (commentType == 't') {
                    param.put("action", "getAuthorComment");
                    param.put("tid", String.valueOf(id));
                }
                // Replaces commentArray from the background thread; onPostExecute reads the new
                // list on the UI thread.
                commentArray = jsonParser.getCommentList(getResources().getString(R.string.url) , param, false);


            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty result counts as failure, so "no comments" and a failed request both show
            // the empty-list message.
            return commentArray.size() > 0 ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            animeCommentTask = null;
            // The adapter is built on failure too; if the request threw before assigning, it shows
            // whatever commentArray held before.
            CommentAdapter ad = new CommentAdapter(context, R.layout.comment_list_item, commentArray, lv);
            lv.setAdapter(ad);
            lv.invalidateViews();
            lv.refreshDrawableState();

            if (!success)
                ((TextView) includedLayout.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
            else {
                // The loop does not stop at a match, so if several comments carry the user's uid,
                // the last one becomes userComment.
                for (int i = 0; commentArray.size() > i; i++) {
                    if (uid == commentArray.get(i).uId) {
                        userComment = commentArray.get(i);
                        fab.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_edit_black));
                    }
                }
            }

            // Hides the progress view whatever the outcome.
            loading.setVisibility(View.GONE);

        }

        @Override
        protected void onCancelled() {
            animeCommentTask = null;
        }
    }

    /**
     * Posts a new comment, or an edit when userComment is set, and reloads the comment list after
     * the server accepts it.
     */
    public class AnimeAddEditCommentTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private int uid;
        private String token;
        private String commentText;

        /**
         * uid and token are copied when the task is created, so a later change to the fragment's
         * values does not affect this request.
         */
        public AnimeAddEditCommentTask(Context context, int uId, String token, String commentText) {
            this.context = context;
            this.jsonParser = new JsonParser(context);
            this.uid = uId;
            this.token = token;
            this.commentText = commentText;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String res = "";
            try {
                HashMap<String, String> param = new HashMap<>();
                // Uses the same resource strings as keys that onCreateView uses to read the
                // preferences.
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                param.put("action", "addComment");
                // The text is URL-encoded as UTF-8 before it goes into the map, so a space, for
                // example, becomes "+".
                param.put("commentText", URLEncoder.encode(commentText, "UTF-8"));
                param.put("commentTitleId", String.valueOf(id));
                param.put("commentType", String.valueOf(commentType));

                // The server can tell an edit from a new comment only by whether commentEditId is
                // present.
                if (userComment != null)
                    param.put("commentEditId", String.valueOf(userComment.cId));

                JSONObject json = jsonParser.makePostRequestHTTP(context.getResources().getString(R.string.url), param, false);

                // A null response counts as a failed save.
                if (json == null) return false;
                if (json.get("result") != null)
                    res = json.get("result").toString();

            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // Only a result of exactly "commentOk" counts as success; any other value, or none,
            // shows the error dialog.
            return res.equals("commentOk") ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (!success) {
                jsonParser.infoDialogDinamic(context,
                        context.getResources().getString(R.string.saving_error_title),
                        context.getResources().getString(R.string.saving_error_text),
                        context.getResources().getString(R.string.continue_text));

            } else {
                // Starts an empty list, leaving the shown adapter its own, and reloads from the
                // server so the new or edited comment appears. The reload also checks userComment
                // again.
                commentArray = new ArrayList<>();
                animeCommentTask = new AnimeCommentTask(getActivity());
                animeCommentTask.execute((Void)null);
                ((TextView) includedLayout.findViewById(R.id.empty_list)).setVisibility(View.GONE);
            }
        }
    }
}
