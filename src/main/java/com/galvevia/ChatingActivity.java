/*
 * Shows a one-to-one chat with another user: it loads messages from the server, polls for new ones
 * and sends what the user types. onCreate reads the logged-in uid, token and avatar from shared
 * preferences and the partner's id and nick from the intent. initControls then starts the first
 * fetch and a 5-second polling loop. At most one MessageTask runs at a time: the messageTask field
 * is set when a fetch starts and cleared in its onPostExecute, and both the poller and the
 * scroll-to-top trigger skip while it is set. Sent messages appear at once as local echoes until a
 * later fetch replaces them.
 */
package com.galvevia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvevia.lists.ChatMessage;
import com.galvevia.lists.ChatMessageAdapter;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ChatingActivity extends BasicMain {

    private ListView messagesContainer;
    private EditText messageET;
    private ImageView sendBtn;
    private MessageTask messageTask;
    private ChatMessageAdapter ad;
    private List<ChatMessage> chatHistory;
    /**
     * First visible list position seen by the last onScroll call, so an older-page load fires only
     * when that position changes.
     */
    private int visibleItem;
    private Handler mHandler;
    /**
     * Polling delay in milliseconds, 5000 = 5 seconds between fetches for new messages.
     */
    private int mInterval = 5000;


    /**Intent**/
    private int USER_ID;
    private String USER_NICK;
    private String USER_SEX;

    /** SharedPreference **/
    private int uid;
    private String token;
    private String avatar;

    /**
     * Highest message id received so far, sent as lastMsgId when polling; stays 0 until the first
     * messages arrive.
     */
    private long lastMsgId;
    /**
     * Lowest message id received so far, sent as olderMsgId when paging back.
     */
    private long minMsgId;
    /**
     * Cleared when an older-page fetch returns nothing or fails, which stops further paging back.
     */
    private boolean loadOlder;
    /**
     * Number of rows the last older-page load put at the top, used to keep the user's place in the
     * list.
     */
    private int numberOfInsertedItems;

    /**
     * Read from the prefSharePosition preference; when true, GPS is started and each fetch sends
     * the current location.
     */
    private Boolean sharePosition = false;

    private GPSLocation gps = null;

    /** Views **/
    private LinearLayout loading;
    private LinearLayout loadinDynamic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chating);

        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");
        avatar = sharedPref.getString(getResources().getString(R.string.avatar), "");

        lastMsgId = 0;
        // Starting at Long.MAX_VALUE lets any real id become the new minimum on the first
        // comparison.
        minMsgId = Long.MAX_VALUE;
        numberOfInsertedItems = 0;
        loadOlder = true;
        chatHistory = new ArrayList<ChatMessage>();

        Intent inIntent = getIntent();
        Bundle bundle = inIntent.getExtras();
        // Without extras, USER_ID stays 0 and USER_NICK stays null, so the title shows no
        // nickname.
        if (bundle != null) {
            USER_ID = (Integer) bundle.get("USER_ID");
            USER_NICK = (String) bundle.get("USER_NICK");
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences((ChatingActivity.this));
        sharePosition = prefs.getBoolean("prefSharePosition", false);

        // init GPS
        if(sharePosition && gps == null){
            gps = new GPSLocation(this, false);
            gps.start();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        loading = (LinearLayout) findViewById(R.id.loading_progress_layout);
        loadinDynamic = (LinearLayout) findViewById(R.id.dynamic_loading);

        TextView title = (TextView) findViewById(R.id.title);
        title.setVisibility(View.VISIBLE);
        title.setText(USER_NICK);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initControls();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Set up all views/control
     */
    private void initControls() {
        messagesContainer = (ListView) findViewById(R.id.messagesContainer);

        // With stackFromBottom the rows fill from the bottom up, and transcript mode scrolls to
        // new rows when the last row is already visible.
        messagesContainer.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messagesContainer.setStackFromBottom(true);

        messagesContainer.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // onScroll fires many times per gesture, so comparing with visibleItem means only
                // a change in the first visible row is acted on.
                if (firstVisibleItem != visibleItem) {
                    visibleItem = firstVisibleItem;
                    // Reaching row 0 with messages already shown starts an older-page fetch, but
                    // only while paging is allowed and no other fetch is in flight.
                    if (firstVisibleItem == 0 && chatHistory.size() != 0) {
                        if(loadOlder && messageTask == null){
                            loadinDynamic.setVisibility(View.VISIBLE);

                            // Storing the task in messageTask also keeps the poller from starting
                            // a fetch until this one finishes.
                            messageTask = new MessageTask(ChatingActivity.this, true);
                            messageTask.execute((Void) null);

                        }
                    }
                }
            }
        });

        messageET = (EditText) findViewById(R.id.messageEdit);
        sendBtn = (ImageView) findViewById(R.id.chatSendButton);

        // Initial fetch. The adapter is created when a fetch returns messages or a message is sent.
        messageTask = new MessageTask(this, false);
        messageTask.execute((Void) null);
        // The first run of the poller finds messageTask already set by the initial fetch, so it
        // only schedules the next check 5 seconds later.
        mHandler = new Handler();
        startRepeatingTask();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.container);

        sendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String messageText = messageET.getText().toString();
                if (TextUtils.isEmpty(messageText)) {
                    return;
                }
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
                String currentDateandTime = sdf.format(new Date());
                // The echo gets an id above lastMsgId (for example 250 + 1000 = 1250), so the next
                // successful fetch drops it before adding the server's messages.
                ChatMessage chatMessage = new ChatMessage(lastMsgId+1000, true, messageText, uid, avatar, currentDateandTime);

                messageET.setText("");

                // The echo must be displayed first, because the MessageSendTask constructor takes
                // the last entry of chatHistory as its echo.
                displayMessage(chatMessage);
                new MessageSendTask(ChatingActivity.this, messageText).execute((Void) null);
            }
        });
    }

    /**
     * Add new message to messageslist and display
     */
    public void displayMessage(ChatMessage message) {
        // In an empty conversation no fetch has created the adapter yet.
        if (ad == null) {
            ad = new ChatMessageAdapter(ChatingActivity.this, R.layout.chating_list_item, chatHistory);
            messagesContainer.setAdapter(ad);
        }
        ad.add(message);
        ad.notifyDataSetChanged();
        scroll();
    }

    /**
     * Scroll ListView to last row
     */
    private void scroll() {
        // Selecting the last row scrolls the list to the newest message.
        messagesContainer.setSelection(messagesContainer.getCount() - 1);

    }

    /**
     * True when the list has no child views or its first child's top edge is at 0.
     */
    private boolean listIsAtTop()  {   // check if the first item of the list is visible
        return messagesContainer.getChildCount() == 0 || messagesContainer.getChildAt(0).getTop() == 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the poller before cancelling keeps it from starting a new fetch after the
        // activity is gone.
        stopRepeatingTask();
        if(messageTask != null && messageTask.getStatus() == AsyncTask.Status.RUNNING){
            messageTask.cancel(true);
        }
    }

    /**
     * Every mInterval ms it starts a fetch for new messages unless one is already in flight; the
     * finally block reschedules even if starting the task throws.
     */
    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try {
                if(messageTask == null) {
                    messageTask = new MessageTask(ChatingActivity.this, false);
                    messageTask.execute((Void) null);
                }
            } finally {
                mHandler.postDelayed(mStatusChecker, mInterval);
            }
        }
    };

    void startRepeatingTask() {
        mStatusChecker.run();
    }

    void stopRepeatingTask() {
        mHandler.removeCallbacks(mStatusChecker);
    }

    /**
     * Posts one message to the server in the background and removes its local echo when the send
     * does not succeed.
     */
    private class MessageSendTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private String msgText;
        private JsonParser jsonParser;
        private ChatMessage echo;

        public MessageSendTask(Context context, String msgText) {
            this.context = context;
            this.msgText = msgText;
            jsonParser = new JsonParser(context);
            // The local echo that displayMessage has just appended.
            echo = chatHistory.get(chatHistory.size()-1);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String res = "";
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "sendMessages");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("chatUserId", String.valueOf(USER_ID));
                param.put("msgText", URLEncoder.encode(msgText, "UTF-8"));

                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param);
                // A null response counts as failure; a missing "result" key makes get throw, and
                // the catch turns that into false as well.
                if(json == null){
                    return false;
                }else if (json.get("result") != null) {
                    res = json.get("result").toString();
                }
                // Only a result of exactly "sendOk" counts as success.
                return res.equals("sendOk")?true:false;
            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // On failure the user sees an error dialog, and the echo is taken out of the list that
            // the adapter shows.
            if(!success){
                jsonParser.infoDialogDinamic(context, context.getResources().getString(R.string.sending_error_title), context.getResources().getString(R.string.sending_error_text), context.getResources().getString(R.string.continue_text));

                // Undoes the local echo, unless a poll has already dropped it.
                chatHistory.remove(echo);
                ad.notifyDataSetChanged();
                scroll();
            }
        }
    }


    /**
     * Fetches either newer messages (after lastMsgId) or an older page (before minMsgId), chosen
     * by the older flag, and merges them into chatHistory on the UI thread.
     */
    private class MessageTask extends AsyncTask<Void, Void, Boolean> {
        private Context context;
        private boolean older;
        private JsonParser jsonParser;
        private List<ChatMessage> newChatMsg;
        private Location loc;

        public MessageTask(Context context, boolean older) {
            this.context = context;
            jsonParser = new JsonParser(context);
            this.older = older;
            newChatMsg = new ArrayList<ChatMessage>();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The location is read on the background thread and sent as "latitude longitude" only
            // when sharing is on and GPS can give a position.
            if(sharePosition && gps != null && gps.canGetLocation()){
                loc = gps.getMyLocation();
            }

            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getMessages");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("chatUserId", String.valueOf(USER_ID));
                Log.w("Chating GPS",""+loc);
                if(loc != null) param.put("myLocation", String.valueOf(loc.getLatitude()+" "+loc.getLongitude()));
                if(older){
                    param.put("olderMsgId", String.valueOf(minMsgId));
                }else{
                    param.put("lastMsgId", String.valueOf(lastMsgId));
                }
                newChatMsg = jsonParser.getMessageList(getResources().getString(R.string.url), param, uid,true);

                // Older pages are held back half a second, so the loading row stays visible at
                // least that long.
                if(older) Thread.sleep(500);

            } catch (Exception e) {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            // An empty result counts as failure, which for an older-page fetch ends paging back.
            return newChatMsg.size()>0?true:false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            if (success) {
                // drop locally added messages that are not confirmed yet
                for (int i = 0; i<chatHistory.size(); ++i) {
                    ChatMessage message = chatHistory.get(i);
                    // Ids above lastMsgId can only be local echoes, so this check must run before
                    // lastMsgId is raised by the new batch.
                    if(message.id > lastMsgId){
                        chatHistory.remove(i);
                        i--;
                    }
                }

                // The first non-empty batch creates the adapter over chatHistory and sets both id
                // bounds from every message in it.
                if(ad == null) {
                    chatHistory.addAll(newChatMsg);
                    ad = new ChatMessageAdapter(ChatingActivity.this, R.layout.chating_list_item, chatHistory);
                    messagesContainer.setAdapter(ad);
                    for (int i = 0; i<chatHistory.size(); ++i) {
                        ChatMessage message = chatHistory.get(i);
                        scroll();
                        if (lastMsgId < message.id) {
                            lastMsgId = message.id;
                        }
                        if (minMsgId > message.id) {
                            minMsgId = message.id;
                        }
                    }
                }else{
                    if (older) {
                        // The older page goes in front of the current rows; the merged list is
                        // copied back into chatHistory because the adapter holds that same list.
                        // For example, [5,6,7] with the page [2,3,4] becomes [2,3,4,5,6,7], and
                        // minMsgId becomes 2.
                        List<ChatMessage> tempArr = new ArrayList<>();
                        tempArr.addAll(newChatMsg);
                        tempArr.addAll(chatHistory);
                        chatHistory.clear();
                        chatHistory.addAll(tempArr);

                        for (int i = 0; i < chatHistory.size(); ++i) {
                            ChatMessage message = chatHistory.get(i);
                            if (lastMsgId < message.id) {
                                lastMsgId = message.id;
                            }
                            if (minMsgId > message.id) {
                                minMsgId = message.id;
                            }
                        }
                        numberOfInsertedItems = newChatMsg.size();
                        ad.notifyDataSetChanged();
                        messagesContainer.clearFocus();
                        // Selection is posted so it runs after the list relayouts; with 3 rows
                        // inserted, row 3 (the old top row) stays at the top of the view.
                        messagesContainer.post(new Runnable() {
                            @Override
                            public void run() {
                                messagesContainer.setSelection(numberOfInsertedItems);
                            }
                        });
                    } else {
                        // New messages are appended in the order the server returned them, while
                        // the id bounds are updated.
                        for (int i = 0; i < newChatMsg.size(); ++i) {
                            ChatMessage message = newChatMsg.get(i);
                            chatHistory.add(message);

                            if (lastMsgId < message.id) {
                                lastMsgId = message.id;
                            }
                            if (minMsgId > message.id) {
                                minMsgId = message.id;
                            }
                        }

                        ad.notifyDataSetChanged();
                        scroll();
                    }
                }
                newChatMsg.clear();
            }else{
                // A failed poll changes nothing, but a failed or empty older-page fetch turns
                // paging back off for this activity.
                if(!success && older){ loadOlder = false; }
            }

            // Clearing the field lets the poller or the scroll trigger start the next fetch, and
            // both loading indicators are hidden.
            messageTask = null;
            loading.setVisibility(View.GONE);
            loadinDynamic.setVisibility(View.GONE);
        }
    }
}
