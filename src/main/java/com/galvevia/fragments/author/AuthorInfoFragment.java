/*
 * Shows one author's profile in a fragment, with biography, cover image, a list of their
 * characters, rating and sharing. onCreateView reads the author id and name from the hosting
 * AuthorActivity and the login uid and token from shared preferences. It then binds the views,
 * wires the click listeners and starts AuthorTask. AuthorTask posts a "getAuthor" request off the
 * main thread and fills the fragment's biography fields, moreText and characterArray. Its
 * onPostExecute then writes them into the views and the ListView. Rating goes through
 * ShowRankDialog, whose confirm button starts AuthorRankTask; on success that task updates the
 * button text and the shared rank field, which the next dialog uses to preselect its bar.
 */
package com.galvevia.fragments.author;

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

import com.galvevia.AuthorActivity;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.ListUtils;
import com.galvevia.R;
import com.galvevia.lists.CharacterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Provides a fragment with creator information (name, anotation, image, rating, list of characters by the author.)
 * Also provides information to ListView adapter to create pre-defined items.
*/
public class AuthorInfoFragment extends Fragment
{
    /**
     * Biographies longer than this many characters are cut in AuthorTask; for example, a
     * 200-character biography becomes its first 170 characters plus "...", and moreText becomes
     * true.
     */
    private int maxShortTextLen = 170;
    /**
     * Author id taken from the activity; it is sent as "tid" in both requests and appended to the
     * share text.
     */
    private int tid;
    /**
     * Logged-in user id, where 0 (the getInt default) means nobody is logged in; rating is
     * disabled in that case.
     */
    private int uid;
    private String token;
    private String authorName;
    /**
     * The user's current rating of this author, or -1 while unrated. It is set from the server's
     * "hodnoceni" on load or after a successful rating, and is used to preselect the dialog's seek
     * bar.
     */
    private int rank;
    /**
     * Shortened biography shown by default; it equals full_anotation when no cut was needed. Both
     * are passed through Html.fromHtml when displayed.
     */
    private String anotation;
    private String full_anotation;
    /**
     * True while the full biography is displayed; flipped by the biography click listener.
     */
    private boolean anotationShow;
    /**
     * True only when AuthorTask had to shorten the biography; the click listener ignores taps
     * while it is false.
     */
    private boolean moreText;
    private View myFragmentView;
    private LinearLayout loading;
    private ImageView coverView;
    private TextView namesTextView;
    private TextView sexTextView;
    private TextView birthTextView;
    private TextView nationalityTextView;
    private TextView studioTextView;
    private TextView anotationTextView;
    private TextView anotationMore;
    private TextView rankValue;
    private SeekBar seek;
    private AppCompatButton btnRank;
    private AppCompatButton btnShare;
    private ListView lv;
    private View includedLayout;
    private LinearLayout anotationContextView;
    /**
     * Pending load. onPostExecute sets this to null, so onDestroy only has a task to cancel while
     * loading has not finished.
     */
    private AuthorTask authorTask;
    /**
     * Filled on the background thread by AuthorTask and handed to CharacterAdapter only after the
     * whole list is parsed.
     */
    private List<com.galvevia.lists.Character> characterArray;
    /**
     * Resets the state before any view exists. rank starts at -1 (unrated) until the server
     * reports a value.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        characterArray=new ArrayList<>();
        anotationShow=false;
        moreText=false;
        rank=-1;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be AuthorActivity; any other host throws
        // ClassCastException here.
        AuthorActivity activity = (AuthorActivity) getActivity();
        tid=activity.getDataInFragmentAuthorID();//get author tid from activity (for server communication)
        authorName=activity.getNameInFragmentAuthorID();//get author name from activity
        myFragmentView = inflater.inflate(R.layout.fragment_author_info, container, false);
        // Login data lives in a private preferences file whose name is the package_name string
        // resource.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(getActivity().getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
        uid = sharedPref.getInt(getActivity().getResources().getString(R.string.uid), 0);//loged user id
        token=sharedPref.getString(getActivity().getResources().getString(R.string.token), "");//session token sent with server requests
        // The character list is an included layout, so its title and ListView are looked up inside
        // includedLayout rather than the fragment root.
        includedLayout = myFragmentView.findViewById(R.id.id_of_seiyuu_list);
        TextView seiyuuListTitle=((TextView)includedLayout.findViewById(R.id.list_name));
        seiyuuListTitle.setText(getResources().getString(R.string.seiyuu_list_title));
        lv = (ListView) includedLayout.findViewById(R.id.list);
        loading=(LinearLayout)myFragmentView.findViewById(R.id.loading_progress_layout);
        coverView=(ImageView)myFragmentView.findViewById(R.id.author_info_cover);
        namesTextView=(TextView)myFragmentView.findViewById(R.id.author_info_name);
        sexTextView=(TextView)myFragmentView.findViewById(R.id.author_info_sex);
        birthTextView=(TextView)myFragmentView.findViewById(R.id.author_info_birth);
        nationalityTextView=(TextView)myFragmentView.findViewById(R.id.author_info_nationality);
        studioTextView=(TextView)myFragmentView.findViewById(R.id.author_info_studio);
        anotationTextView=(TextView)myFragmentView.findViewById(R.id.author_info_anotation);
        anotationMore=(TextView)myFragmentView.findViewById(R.id.author_info_anotation_more);
        anotationContextView=(LinearLayout)myFragmentView.findViewById(R.id.author_info_anotation_context);
        // Tapping the biography area toggles between short and full text. For example, with a
        // 300-character biography the first tap shows all 300 and hides the "more" label, and the
        // next tap restores the 170-character version.
        anotationContextView.setOnClickListener(new View.OnClickListener() //details listener
        {
            @Override
            public void onClick(View v)
            {
                // moreText is false until AuthorTask finishes, so taps before the load completes
                // do nothing.
                if (moreText==true)//if is the biography longer than pre-defined value
                {
                    if(anotationShow==false)//not showing full biography => full biography will be shown
                    {
                        anotationMore.setVisibility(View.GONE);
                        anotationTextView.setText(Html.fromHtml(full_anotation));
                        anotationShow=true;
                    }
                    else
                    {//biography is shown => not show full
                        anotationMore.setVisibility(View.VISIBLE);
                        anotationTextView.setText(Html.fromHtml(anotation));
                        anotationShow=false;
                    }
                }
            }
        });
        btnRank=(AppCompatButton)myFragmentView.findViewById(R.id.author_info_button_rank);//rating dialog button
        btnShare=(AppCompatButton)myFragmentView.findViewById(R.id.author_info_button_share);//share dialog button
        // The button starts disabled for logged-out users; onPostExecute re-enables it only when
        // uid is non-zero.
        if(uid==0)
        {
            btnRank.setEnabled(false);
        }
        btnRank.setOnClickListener(new View.OnClickListener() { //rating button listener
            @Override
            public void onClick(View v) {
                if(uid!=0)
                {
                    ShowRankDialog();//rating button is clickable (user is loged in)
                }
                else
                {
                    // Reached only if the button is clicked while uid is 0; it shows the
                    // not-logged-in dialog instead of the rating dialog.
                    JsonParser jsonParser=new JsonParser(v.getContext());
                    jsonParser.notLoged(v.getContext());//informational dialog for not loged in user

                }
            }

        });
        btnShare.setOnClickListener(new View.OnClickListener() { //share button listener
            @Override
            public void onClick(View v) {

                Intent sharingIntent=new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // The share text is a label, the author name and a catalog web address ending in
                // the tid; for tid 42 the text ends with "=42".
                String shareBody="Autor: "+authorName+"\n"+"http://catalog.example/tvurci.php?tvurce="+tid;
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.share_dialog_title)));//share dialog
            }

        });
        //load creator information asynchronously
        authorTask = new AuthorTask(getActivity(),uid,token);//get creator informations
        // The result is applied in onPostExecute on the main thread; the views stay behind the
        // loading layout until then.
        authorTask.execute((Void) null);
        return myFragmentView;
    }

    /**
     *Shows a dialog for creator rating input. Created dynamically.
     */
    public void ShowRankDialog(){
        // A new dialog is built on every call. The rating is read from the seek bar only when the
        // confirm button is pressed.
        AlertDialog.Builder popDialog = new AlertDialog.Builder(getActivity());//rating dialog
        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(getActivity().LAYOUT_INFLATER_SERVICE);//Create inflater
        View Viewlayout = inflater.inflate(R.layout.dialog_rank,(ViewGroup)getActivity().findViewById(R.id.layout_dialog));//new layout for dialog
        // The rankValue field is rebound to the label of the newest dialog each time one is built.
        rankValue=(TextView)Viewlayout.findViewById(R.id.rankValue);//selected value
        popDialog.setIcon(android.R.drawable.btn_star_big_on);
        popDialog.setTitle(getActivity().getResources().getString(R.string.ranking_title_author));
        popDialog.setView(Viewlayout);
        //selection bar
        seek = (SeekBar) Viewlayout.findViewById(R.id.seekBar);
        // Preselects the previous rating; for example, rank 7 puts the bar at 7 and the label
        // shows 7. When unrated, the label shows 0 and the bar keeps its layout default.
        if(rank!=-1)//creator was alreaddy rated by user
        {
            seek.setProgress(rank);
            rankValue.setText(getResources().getString(R.string.rank_value,rank));
        }
        else
        {
            rankValue.setText(getResources().getString(R.string.rank_value,0));//default/not rated is 0
        }
        //change listener
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Keeps the label in step with the bar while it is dragged or set.
                rankValue.setText(getResources().getString(R.string.rank_value,progress));
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                //nothing to do
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                //nothing to do
            }

        });
        popDialog.setPositiveButton(getActivity().getResources().getString(R.string.ranking)
                ,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        // seek refers to the bar of the dialog being confirmed, because each new
                        // dialog reassigns the field.
                        int value=seek.getProgress();
                        // The request runs without blocking and the dialog closes at once; the
                        // outcome is reported later by AuthorRankTask.onPostExecute.
                        AuthorRankTask rankTask =  new AuthorRankTask(getContext(),uid,token,value);//send rating value
                        rankTask.execute((Void) null);
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(getActivity().getResources().getString(R.string.not_continue),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });

        // Button colours can only be set once the buttons exist, which is after the dialog is
        // shown, so this is done in an OnShowListener.
        final AlertDialog dialog = popDialog.create();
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
     * Represents asynchronous send rating call to server
     */
    public class AuthorRankTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * uid and token are copies taken when the task is built. rankValue is the value sent and,
         * on success, the value displayed and stored.
         */
        private Context context;
        private JsonParser jsonParser;
        private int uid;
        private String token;
        private int rankValue;
        public AuthorRankTask(Context context,int uid,String token,int rankValue) {
            this.context=context;
            jsonParser = new JsonParser(context);
            this.uid=uid;
            this.token=token;
            this.rankValue=rankValue;
        }
        /**
         * Posts uid, token, tid, action "rankAuthor" and the rank. It returns true only when the
         * response's "result" equals "rankOk". A null response, a missing key (JSONObject.get
         * throws), a connection exception or any other result gives false.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject json=null;
            String res="";
            try {
                HashMap<String, String> param = new HashMap<String, String>();
                param.put(context.getResources().getString(R.string.uid),String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("tid", String.valueOf(tid));
                param.put("action", "rankAuthor");
                param.put("rank",String.valueOf(rankValue));
                json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param);
                if (json==null)
                {
                    return false;
                }
                if(json.get("result")!=null)
                {
                    res= json.get("result").toString();
                }
            }
            catch(Exception e)
            {
                Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
                return false;//error in connection
            }

            if(res.equals("rankOk"))//saved
            {
                return true;
            }
            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // On success, for a value of 8 the button reads "8/10" and rank becomes 8, so the next
            // dialog opens at 8. On failure an info dialog reports the saving error.
            if (success) {
                //no error
                Toast.makeText(context,context.getResources().getString(R.string.rank_saved),Toast.LENGTH_LONG).show();
                btnRank.setText(String.valueOf(rankValue)+"/10");//change rating button value
                rank=rankValue;
            } else {
                //error in connection
                jsonParser.infoDialogDinamic(context,context.getResources().getString(R.string.saving_error_title),context.getResources().getString(R.string.saving_error_text),context.getResources().getString(R.string.continue_text));
            }

        }
    }
    /**
     * Represents an asynchronous call to server for getting creator information
     */
    public class AuthorTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Holds the parsed author data between the background thread and onPostExecute. id comes
         * from "tId" and evalue is the user's rating, or -1 when unrated.
         */
        private Context context;
        private JsonParser jsonParser;
        private ImageStorage imgStor;
        private int uid;
        private int id;
        private String name;
        private String nick;
        private String sex;
        private String birthDate;
        private int studio;
        private String nationality;
        private String cover;
        private int evalue;
        private String token;
        private char status;
        public AuthorTask(Context context,int uid,String token) {
            this.context=context;
            jsonParser = new JsonParser(context);
            imgStor=new ImageStorage(context);
            this.uid=uid;
            this.token=token;
        }
        /**
         * Posts action "getAuthor" with uid, token and tid, then parses the author fields. Any
         * missing key, non-numeric "tId" or "studio", or malformed list throws and ends in the
         * catch, returning false. Otherwise it succeeds only when id is non-zero.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject json=null;
            try{
                HashMap<String, String> param = new HashMap<String, String>();
                param.put("action", "getAuthor");
                param.put(context.getResources().getString(R.string.uid),String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token), token);
                param.put("tid", String.valueOf(tid));
                json = jsonParser.makePostRequestHTTP(getResources().getString(R.string.url), param,true);
                //make string array for adapter from received data
                id= Integer.parseInt(json.get("tId").toString());
                name=json.get("jmeno").toString();
                nick=json.get("prezdivka").toString();
                sex=json.get("pohlavi").toString();
                birthDate=json.get("narozeni").toString();
                studio=Integer.parseInt(json.get("studio").toString());
                nationality=json.get("narodnost").toString();
                full_anotation=json.get("biografie").toString();
                // Shortening also sets moreText, which later makes the "more" label visible and
                // enables the toggle.
                if(full_anotation.length()>maxShortTextLen)//if anotation is longer than predefined value
                {
                    anotation=full_anotation.substring(0,maxShortTextLen)+"..."; //shorten biography and add "..."
                    moreText=true;
                }
                else
                {
                    anotation=full_anotation;
                }
                // -1 here means the user has not rated this author; onPostExecute relies on that
                // value.
                evalue=json.getInt("hodnoceni");
                // The image key is the id plus a fixed suffix, for example "15-tvurce" for id 15.
                // It names both the stored file and the downloaded image.
                cover= String.valueOf(id)+"-tvurce";
                // The list is re-parsed from the value's string form, so it works whether the
                // server sends a JSON array or a string containing one.
                JSONArray seiyuuArr = new JSONArray(json.get("seiyuuList").toString());//get array of characters(seiyuu) by author
                Log.w("OK", "" + seiyuuArr.length());
                if (seiyuuArr != null)
                {
                    for (int i=0;i < seiyuuArr.length();i++)//create character item for cover and for listView
                    {
                        JSONObject jsonobject = seiyuuArr.getJSONObject(i);
                        int characterId=Integer.parseInt(jsonobject.get("pId").toString());
                        String characterName=jsonobject.get("jmeno").toString();
                        String characterSpecies=jsonobject.get("druh").toString();
                        String characterSex=jsonobject.getString("pohlavi");
                        String characterAge=jsonobject.getString("vek");
                        String characterAddedInfo=jsonobject.getString("info");
                        String characterHodnoceni=jsonobject.getString("hodnoceni");
                        // Only the first character of "status" is kept; an empty status throws and
                        // the whole load fails.
                        char characterStatus=jsonobject.get("status").toString().charAt(0);
                        String characterRank;
                        // "N/A" is shown as it is; any other rating gets a percent sign, so "85"
                        // becomes "85%".
                        if(characterHodnoceni.equals("N/A"))
                        {
                            characterRank=characterHodnoceni;
                        }
                        else
                        {
                            characterRank=characterHodnoceni+"%";
                        }
                        String characterCover= String.valueOf(characterId)+"-apostavy";
                        characterArray.add(new com.galvevia.lists.Character(characterId,characterCover,characterName,characterSpecies,characterSex,characterAge,characterRank,characterStatus,characterAddedInfo));
                        // Indices 0 to 3 go through setImgInAsynch and index 4 onward through
                        // setImg on this background thread. A list of 10 characters makes 4 calls
                        // of the first kind and 6 of the second.
                        if(i<4)//first four images are downloaded asynchronously
                        {
                            imgStor.setImgInAsynch("http://media.example/apostavy-img/"+characterCover+".jpg",null,
                                    characterCover,'p',true);
                        }
                        else//other images are downloaded synchronously
                        {
                            imgStor.setImg("http://media.example/apostavy-img/"+characterCover+".jpg",null,
                                    characterCover,'p',true);
                        }
                    }
                }
            }
            catch (Exception e)
            {

                Log.d("Exception get character", String.valueOf(e.getLocalizedMessage()));
                return false;//error in connection
            }

            // A "tId" of 0 counts as failure; nothing is filled in and the loading layout stays
            // visible.
            if(id!=0)
            {
                return true;
            }
            return false;
        }


        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so onDestroy will not try to cancel a task that already finished.
            authorTask = null;
            if (success) {
                //set information and image and data to listView
                imgStor.setImg("http://media.example/tvurce-img/"+cover+".jpg",coverView,cover,'t',true);//add information to fields and set image to view
                namesTextView.setText(nick);
                sexTextView.setText(sex);
                // For a studio, the sex label and value are hidden, the studio marker is shown and
                // the birth label is renamed to the founded title.
                if(studio==1)//is studio
                {
                    studioTextView.setVisibility(View.VISIBLE);
                    sexTextView.setVisibility(View.GONE);
                    myFragmentView.findViewById(R.id.author_info_sex_left).setVisibility(View.GONE);
                    ((TextView)myFragmentView.findViewById(R.id.author_info_birth_left)).setText(getResources().getString(R.string.title_founded));
                }
                // The string "0" means no value for nationality and birth date; the matching view
                // is hidden rather than showing "0".
                if(!nationality.equals("0"))
                {
                    nationalityTextView.setText(nationality);
                }
                else
                {
                    nationalityTextView.setVisibility(View.GONE);
                }
                if(!birthDate.equals("0"))
                {
                    birthTextView.setText(birthDate);
                }
                else
                {
                    birthTextView.setVisibility(View.GONE);
                }
                anotationTextView.setText(Html.fromHtml(anotation));
                if(uid!=0)
                {
                    btnRank.setEnabled(true);
                }
                if(moreText==true)
                {
                    anotationMore.setVisibility(View.VISIBLE);
                }
                // For example, evalue 6 sets the button to "6/10" and rank to 6. A value of -1
                // leaves the button text and rank unchanged.
                if(evalue!=-1)//rated
                {
                    btnRank.setText(evalue+"/10");
                    rank=evalue;
                }

                // The adapter is built only here, after the background loop has finished adding to
                // characterArray.
                CharacterAdapter ad = new CharacterAdapter(context, R.layout.character_list_item,characterArray);//add items to listView
                lv.setAdapter(ad);
                loading.setVisibility(View.GONE);
                // Runs after setAdapter so the height is worked out from the filled list.
                ListUtils.setDynamicHeight(lv);//set list height dynamically
            }
        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(authorTask!=null && authorTask.getStatus()== AsyncTask.Status.RUNNING)
        {
            authorTask.cancel(true);
        }
    }
}
