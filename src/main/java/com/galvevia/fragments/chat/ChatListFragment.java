/*
 * Shows the user's conversations in a list. Each onResume starts a background task, unless one is
 * already pending. The task reads uid and token from the app's private preferences, sends a
 * getChatList request through JsonParser, and then binds the returned users to a UserAdapter. The
 * task field also acts as the busy flag: it is cleared when the task finishes or is cancelled, so
 * the next resume loads again. onDestroy cancels a task that is still running.
 */
package com.galvevia.fragments.chat;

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
import com.galvevia.lists.User;
import com.galvevia.lists.UserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The user's conversations, latest first. Loaded on every resume, so unread marks are fresh when
 * coming back from a conversation. A row tap opens ChatingActivity (UserAdapter's chat rows).
 */
public class ChatListFragment extends Fragment {

    private View myFragmentView;
    private View includedLayout;
    private ListView lv;
    private LinearLayout loading;
    /**
     * The background thread replaces this list as a whole. The adapter is built from it only in
     * onPostExecute, on the main thread.
     */
    private List<User> userArray;

    private ChatListTask chatListTask;

    public ChatListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userArray = new ArrayList<User>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.fragment_profile_friends, container, false);
        includedLayout = myFragmentView.findViewById(R.id.id_of_friends_list);
        ((TextView) includedLayout.findViewById(R.id.list_name)).setVisibility(View.GONE);
        lv = (ListView) includedLayout.findViewById(R.id.list);
        loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);

        return myFragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check stops a second request from starting while one is still in flight, for
        // example on a quick pause and resume.
        if (chatListTask == null) {
            chatListTask = new ChatListTask(getActivity());
            chatListTask.execute((Void) null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a RUNNING task is cancelled. cancel(true) interrupts the worker thread, and
        // onCancelled then runs instead of onPostExecute.
        if (chatListTask != null && chatListTask.getStatus() == AsyncTask.Status.RUNNING) {
            chatListTask.cancel(true);
        }
    }

    private class ChatListTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private JsonParser jsonParser;
        private String token;
        private int uid;

        public ChatListTask(Context context) {
            // The host activity, captured in onResume. The worker thread also uses it to look up
            // string resources.
            this.context = context;
            jsonParser = new JsonParser(context);
        }

        @Override
        protected void onPreExecute() {
            SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            // Read on the main thread before the request. With no saved login this gives uid 0 and
            // an empty token, and both are still sent.
            uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
            token = sharedPref.getString(context.getResources().getString(R.string.token), "");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getChatList");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                // If this call throws, userArray keeps its previous content (the empty list from
                // onCreate on the first load) and the task returns false.
                userArray = jsonParser.getChatList(context.getResources().getString(R.string.url), param, false);
            } catch (Exception e) {
                Log.d("Exception", "getChatList", e);
                return false;
            }
            // An empty result also counts as false. The flag only decides whether the empty-list
            // label is shown.
            return (userArray.size() > 0) ? true : false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so that the next onResume can start a new load.
            chatListTask = null;

            // The adapter is set even on failure, from whatever userArray holds at this point.
            UserAdapter ad = new UserAdapter(context, R.layout.user_list_item, userArray);
            lv.setAdapter(ad);
            ((TextView) includedLayout.findViewById(R.id.empty_list)).setVisibility(success ? View.GONE : View.VISIBLE);
            // The spinner is hidden only here. A cancelled task leaves it visible.
            loading.setVisibility(View.GONE);
        }

        @Override
        protected void onCancelled() {
            chatListTask = null;
        }
    }
}
