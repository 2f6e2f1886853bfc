/*
 * Shows the profile of the user whose id arrives as the USER_ID extra, compared against the
 * signed-in uid and token read from shared preferences. onCreate wires the views and starts
 * ProfileTask, whose onPostExecute fills the header, stores the friendship pair friend/friendReq
 * and only then builds the tabs. The friend button, the confirmation dialog and FriendTask all
 * read and rewrite that same pair, which decides both the button label and whether the wall tab
 * exists. The options menu collapses or restores the header through showHideProfileHeader.
 */
package com.galvevia;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.fragments.profile.FriendsProfileFragment;
import com.galvevia.fragments.profile.StatisticsProfileFragment;
import com.galvevia.fragments.profile.WallProfileFragment;
import com.galvevia.lists.TabViewAdapter;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;

import org.json.JSONObject;

public class ProfileActivity extends BasicMain {

    private TabViewAdapter adapter;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    private LinearLayout profileHeader;
    private LinearLayout loading;
    private TextView nickTv;
    private TextView userInfoTv;
    private TextView levelTv;
    private TextView experienceTv;
    private TextView friendsTv;
    private CircleImageView coverView;
    private AppCompatButton btnFriends;
    private AppCompatButton btnMessage;

    /**
     * Friendship pair from the server. (1,1) means mutual friends. (1,0) means this user's request
     * is pending. (0,1) means a request from the viewed user awaits an answer. (0,0) means no
     * relation. Both stay 0 until ProfileTask succeeds.
     */
    private int friend;
    private int friendReq;

    private String token;
    /**
     * uid is the signed-in user, 0 when no uid is stored, which the click handlers treat as not
     * logged in; USER_ID is the profile being shown.
     */
    private int uid;
    private int USER_ID;
    private String user_nick;

    private ProfileTask profileTask;
    private FriendTask friendTask;

    /**
     * 1 while the header is expanded, 0 after it was collapsed; height keeps the header's pixel
     * height measured at the last collapse so expanding can animate back to it.
     */
    private int show = 1;
    private int height;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        JsonParser jsonParser = new JsonParser(this);
        // The connectivity check runs in the background; the profile load below does not wait for
        // it.
        jsonParser.new CheckConnectionTask(this).execute((Void) null);

        Intent inIntent = getIntent();
        Bundle bundle = inIntent.getExtras();
        if (bundle != null) {
            USER_ID = (int) bundle.get("USER_ID");
        } else {
            // Without extras the id is 0, which equals uid when nobody is logged in, so the
            // own-profile path (hidden buttons, wall tab shown) is taken.
            USER_ID = 0;
        }

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

        SharedPreferences sharedPref = getSharedPreferences(getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getResources().getString(R.string.uid), 0);
        token = sharedPref.getString(getResources().getString(R.string.token), "");

        nickTv = (TextView) findViewById(R.id.user_nick);
        userInfoTv = (TextView) findViewById(R.id.user_info);
        levelTv = (TextView) findViewById(R.id.user_level);
        experienceTv = (TextView) findViewById(R.id.user_experience);
        friendsTv = (TextView) findViewById(R.id.user_friends);
        coverView = (CircleImageView) findViewById(R.id.user_img);
        profileHeader = (LinearLayout) findViewById(R.id.profile_header);
        loading = (LinearLayout) findViewById(R.id.loading_progress_layout);
        btnFriends = (AppCompatButton) findViewById(R.id.user_friends_btn);
        btnMessage = (AppCompatButton) findViewById(R.id.user_message_btn);

        // The friend and message buttons are only made visible and given listeners on someone
        // else's profile.
        if (USER_ID != uid) {
            btnFriends.setVisibility(View.VISIBLE);
            btnMessage.setVisibility(View.VISIBLE);
            btnFriends.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A uid of 0 means no stored login, so the not-logged-in handling runs instead
                    // of any request.
                    if (uid == 0) {
                        new JsonParser(getApplicationContext()).notLoged(ProfileActivity.this);
                    } else {
                        // Mutual friends are offered removal, an incoming request is offered
                        // accept or decline, and any other state sends a new request directly. The
                        // (1,0) state normally cannot reach here because ProfileTask and
                        // FriendTask disable the button then.
                        if (friend == 1 && friendReq == 1) {
                            RemoveOrAceptDeclineFriendReqDialog(1);
                        } else if (friend == 0 && friendReq == 1){
                            RemoveOrAceptDeclineFriendReqDialog(0);
                        } else {
                            friendTask = new FriendTask(getApplicationContext(), uid, token, 0, true);
                            friendTask.execute((Void) null);
                        }
                    }
                }
            });
            btnMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (uid == 0) {
                        new JsonParser(getApplicationContext()).notLoged(ProfileActivity.this);
                    } else {
                        // user_nick is set only once ProfileTask has succeeded, so a click before
                        // that passes a null nick to the chat screen.
                        Intent in = new Intent(ProfileActivity.this, ChatingActivity.class);
                        in.putExtra("USER_ID", USER_ID);
                        in.putExtra("USER_NICK", user_nick);
                        startActivity(in);
                    }
                }
            });
        }

        // The signed-in uid becomes the task's own uid, sent as "my"; the viewed id is read from
        // USER_ID inside the task.
        profileTask = new ProfileTask(getApplicationContext(), uid, token);
        profileTask.execute((Void) null);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        boolean handled;
        // The header item toggles the header and then picks its icon from the new state: after
        // collapsing (show 0) it shows ic_more, after expanding ic_less.
        if (item.getItemId() == R.id.action_profile_header) {
            showHideProfileHeader();
            if (show == 0) {
                item.setIcon(R.drawable.ic_more);
            } else {
                item.setIcon(R.drawable.ic_less);
            }
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * type 0 is an incoming request: yes accepts it and no declines it, both as FriendTask type 1.
     * type 1 is a removal: yes sends type 2 and no sends nothing.
     */
    public void RemoveOrAceptDeclineFriendReqDialog(final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (type == 0) {
            builder.setTitle(getResources().getString(R.string.friend_req_title));
            builder.setMessage(getResources().getString(R.string.friend_req_text));
        } else {
            builder.setTitle(getResources().getString(R.string.friend_remove_title));
            builder.setMessage(getResources().getString(R.string.friend_remove_text));
        }

        // Not cancellable, so the dialog closes only through yes or no.
        builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (type == 0) {
                    friendTask = new FriendTask(getApplicationContext(), uid, token, 1, true);
                    friendTask.execute((Void) null);
                } else {
                    friendTask = new FriendTask(getApplicationContext(), uid, token, 2, true);
                    friendTask.execute((Void) null);
                }
            }
        }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (type == 0) {
                    friendTask = new FriendTask(getApplicationContext(), uid, token, 1, false);
                    friendTask.execute((Void) null);
                }
            }
        });

        final AlertDialog dialog = builder.create();
        // Button colours are applied in onShow because AlertDialog.getButton returns null until
        // the dialog has been shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface inter) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.alertDialogButton));
            }
        });
        dialog.show();
    }

    private void showHideProfileHeader() {

        // show flips at once, before the animation finishes; on API 11 and lower the header only
        // switches visibility.
        if (show == 1) {
            show = 0;
            if (Build.VERSION.SDK_INT > 11) {
                // The height is saved before collapsing: a 240 px header animates 240→0 over 300
                // ms, and the next expand animates 0→240.
                height = profileHeader.getHeight();
                ValueAnimator slideAnimator = ValueAnimator
                        .ofInt(height, 0)
                        .setDuration(300);
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = null;
                        if (Build.VERSION.SDK_INT > 11) {
                            value = (Integer) animation.getAnimatedValue();
                        }
                        // Writing layoutParams.height each frame and then calling requestLayout
                        // makes the parent re-measure, so the content below follows the header as
                        // it shrinks.
                        profileHeader.getLayoutParams().height = value;
                        profileHeader.requestLayout();
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.play(slideAnimator);
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.start();
            } else {
                profileHeader.setVisibility(View.GONE);
            }
        }
        else {
            if (Build.VERSION.SDK_INT > 11) {
                ValueAnimator slideAnimator = ValueAnimator
                        .ofInt(0, height).
                                setDuration(300);
                slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = null;
                        if (Build.VERSION.SDK_INT > 11) {
                            value = (Integer) animation.getAnimatedValue();
                        }
                        profileHeader.getLayoutParams().height = value;
                        profileHeader.requestLayout();
                    }
                });

                AnimatorSet set = new AnimatorSet();
                set.play(slideAnimator);
                set.setInterpolator(new AccelerateDecelerateInterpolator());
                set.start();
            } else {
                profileHeader.setVisibility(View.VISIBLE);
            }
            show = 1;
        }
    }

    /**
     * Returns the viewed profile's id, not the signed-in uid.
     */
    public int getDataInFragmentUID() {
        return USER_ID;
    }
    public LinearLayout getLoading() {
        return loading;
    }

    /**
     * Called only from ProfileTask.onPostExecute, because the wall tab depends on the friend pair
     * loaded there; if loading fails, the pager never gets an adapter.
     */
    private void setupViewPager(ViewPager viewPager) {

        adapter = new TabViewAdapter(getSupportFragmentManager());

        adapter.addFrag(new StatisticsProfileFragment(), "Statistika");
        adapter.addFrag(new FriendsProfileFragment(), "Přátelé");
        // The wall tab is only shown for mutual friends or for the own profile
        if (friend == 1 && friendReq == 1 || USER_ID == uid) {
            adapter.addFrag(new WallProfileFragment(), "Zeď");
        }

        viewPager.setAdapter(adapter);
        // Keeps every other tab alive: with three tabs the limit is 2, with two it is 1, so
        // switching tabs does not recreate a fragment.
        viewPager.setOffscreenPageLimit(adapter.getCount()-1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // cancel(true) interrupts the request, and onPostExecute then does not run, so no views of
        // a destroyed activity are touched. Only ProfileTask is cancelled here.
        if (profileTask != null && profileTask.getStatus() == AsyncTask.Status.RUNNING) {
            profileTask.cancel(true);
        }
    }
    /**
     * Loads the profile off the UI thread: doInBackground only fills the task's fields and
     * user_nick, and onPostExecute copies them into the views on the UI thread.
     */
    public class ProfileTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private JsonParser jsonParser;
        private ImageStorage imgStor;
        private int id;
        private int uid;
        private int myFriend;
        private int myFriendFriend;
        private String token;
        private String info;
        private String level;
        private String experience;
        private String friends;
        private String avatar;


        public ProfileTask(Context context, int id, String token) {
            this.context = context;
            jsonParser = new JsonParser(context);
            imgStor = new ImageStorage(context);
            this.uid = id;
            this.token = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                param.put("action", "getProfile");
                param.put(context.getResources().getString(R.string.uid), String.valueOf(USER_ID));
                param.put("my", String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param, true);

                // A null response, a missing key or a non-integer flag throws or returns false
                // here, and onPostExecute then leaves the screen and tabs unfilled.
                if(json == null) {
                    return false;
                } else {
                    user_nick = json.get("nick").toString();
                    info = json.get("info").toString();
                    level = json.get("level").toString();
                    friends = json.get("pocetPratel").toString();
                    experience = json.get("zkusenosti").toString();
                    avatar = json.get("avatar").toString();
                    // These two integers become friend and friendReq in onPostExecute.
                    myFriend = json.getInt("jePritel");
                    myFriendFriend = json.getInt("jePritelPritel");
                }
            } catch (Exception e) {
                Log.d("Exception get profile", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            return true;
        }

        /**
         * On API 13 and above, shrinks the label to 11 sp when the display is under 800 px wide,
         * e.g. on a 720 px screen.
         */
        private void editTextSize(AppCompatButton btn) {
            if (Build.VERSION.SDK_INT > 12) {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                if (size.x < 800) {
                    btn.setTextSize(11);
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the field lets onDestroy skip a task that has already finished.
            profileTask = null;

            if (success) {
                // avatar is either a gender placeholder or an id used as the file name, e.g. "123"
                // loads avatar/123.jpg.
                if (avatar.equals("male")) {
                    imgStor.setImg("http://site.example/design/unknown-male.jpg", coverView, user_nick, 'u', true);
                } else if (avatar.equals("female")) {
                    imgStor.setImg("http://site.example/design/unknown-female.jpg", coverView, user_nick, 'u', true);
                } else {
                    imgStor.setImg("http://site.example/avatar/" + avatar + ".jpg", coverView, user_nick, 'u', true);
                }

                nickTv.setText(user_nick);
                userInfoTv.setText(info);
                levelTv.setText(level);
                experienceTv.setText(experience);
                friendsTv.setText(friends);

                friend = myFriend;
                friendReq = myFriendFriend;

                // When not logged in both buttons are disabled, so the uid 0 checks in the click
                // handlers are a second guard.
                if (uid == 0) {
                    btnFriends.setEnabled(false);
                    btnMessage.setEnabled(false);
                } else {
                    // Labels follow the friend pair. Only the pending state (1,0) disables the
                    // button, and only the plain state keeps the normal text size.
                    if (myFriend == 1 && myFriendFriend == 1) {
                        btnFriends.setText(R.string.button_profile_friend_remove);
                        editTextSize(btnFriends);
                    } else if (myFriend == 1 && myFriendFriend == 0) {
                        btnFriends.setText(R.string.button_profile_friend_req_sended);
                        btnFriends.setEnabled(false);
                        editTextSize(btnFriends);
                    } else if (myFriend == 0 && myFriendFriend == 1) {
                        btnFriends.setText(R.string.button_profile_friend_req_solve);
                        editTextSize(btnFriends);
                    } else {
                        btnFriends.setText(R.string.button_profile_friends);
                    }
                }

                setupViewPager(viewPager);
            }
        }
    }

    /**
     * Sends one friendship action for USER_ID: type 0 is a request, 1 answers a request (result
     * true accepts, false declines), 2 removes. The result flag only matters for type 1.
     */
    public class FriendTask extends AsyncTask<Void, Void, Boolean> {

        private JsonParser jsonParser;
        private Context context;
        private int uid;
        private String token;
        private int type;
        private boolean result;
        private String ok;

        public FriendTask(Context context, int id, String token, int type, boolean result) {
            this.context = context;
            jsonParser = new JsonParser(context);
            this.uid = id;
            this.token = token;
            this.type = type;
            this.result = result;
            ok = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String, String> param = new HashMap<>();
                if (type == 0) {
                    param.put("action", "sendFriendRequest");
                } else if (type == 1) {
                    param.put("action", "sendFriendSolve");
                    if (result) {
                        param.put("result", "true");
                    } else {
                        param.put("result", "false");
                    }
                } else if (type == 2) {
                    param.put("action", "sendFriendRemove");
                }
                param.put(context.getResources().getString(R.string.uid), String.valueOf(USER_ID));
                param.put("my", String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);

                JSONObject json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param);

                if(json == null) {
                    return false;
                } else {
                    // The server's fOk value names the action it carried out, and onPostExecute
                    // branches on it rather than on type; a missing key ends as false through the
                    // catch.
                    ok = json.get("fOk").toString();
                    if(ok == null) {
                        return false;
                    }
                }
            } catch (Exception e) {
                Log.d("Exception get profile", String.valueOf(e.getLocalizedMessage()));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            friendTask = null;

            // A value matching none of the three actions leaves the button and the pair unchanged.
            // Only the button and the pair change here; the tab set built by setupViewPager stays
            // as it was.
            if (success) {
                if (ok.equals("sendFriendRequest")) {
                    btnFriends.setText(R.string.button_profile_friend_req_sended);
                    btnFriends.setEnabled(false);
                    Toast.makeText(context, context.getResources().getString(R.string.friend_req_sended_ok), Toast.LENGTH_LONG).show();
                    // The pair becomes (1,0) to match the disabled pending label, the same state
                    // ProfileTask would load.
                    friend = 1;
                    friendReq = 0;
                } else if (ok.equals("sendFriendSolve")) {
                    // Accepting gives mutual friends (1,1) and the remove label; declining resets
                    // to (0,0) and the plain label.
                    if (result) {
                        btnFriends.setText(R.string.button_profile_friend_remove);
                        Toast.makeText(context, context.getResources().getString(R.string.friend_req_yes), Toast.LENGTH_LONG).show();
                        friend = 1;
                        friendReq = 1;
                    } else {
                        btnFriends.setText(R.string.button_profile_friends);
                        Toast.makeText(context, context.getResources().getString(R.string.friend_req_no), Toast.LENGTH_LONG).show();
                        friend = 0;
                        friendReq = 0;
                    }
                } else if (ok.equals("sendFriendRemove")) {
                    btnFriends.setText(R.string.button_profile_friends);
                    Toast.makeText(context, context.getResources().getString(R.string.friend_remove_ok), Toast.LENGTH_LONG).show();
                    friend = 0;
                    friendReq = 0;
                }
            }
        }
    }
}
