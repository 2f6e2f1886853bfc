/*
 * Shows the anime linked to one character, fetched from the server the first time the fragment
 * becomes visible to the user. onCreateView reads the character ID from the host CharacterActivity
 * and binds the list, its title and the loading layout. setUserVisibleHint then starts a
 * background task. That task reads the stored uid and token, posts them with the character ID, and
 * fills the list on the UI thread. The task writes the fragment's animeArray, animeTask and views
 * directly.
 */
package com.galvevia.fragments.character;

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

import com.galvevia.CharacterActivity;
import com.galvevia.JsonParser;
import com.galvevia.ListUtils;
import com.galvevia.R;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CharacterRelatedAnimeFragment extends Fragment {
    /**
     * Set to true on the first visible hint and never reset, so the fetch runs at most once per
     * fragment instance.
     */
    private boolean isFragmentVisible = false;

    private View myFragmentView;
    private View includedLayout;

    private CaracterRelatedAnimeTask animeTask;

    private TextView tv;
    private ListView lv;
    /**
     * Starts as an empty list, so the adapter in onPostExecute has something to show if the
     * request throws; the task replaces it with the parsed result.
     */
    private List<Anime> animeArray;

    private String token;
    private int uid;
    private int pid;
    private LinearLayout loading;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        animeArray = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        // The host must be CharacterActivity, which supplies the character ID later sent as "pid".
        CharacterActivity activity = (CharacterActivity) getActivity();
        pid = activity.getDataInFragmentCharacterID();

        myFragmentView = inflater.inflate(R.layout.fragment_character_anime,container,false);
        includedLayout =  myFragmentView.findViewById(R.id.id_of_related_anime_list);
        tv = (TextView) includedLayout.findViewById(R.id.list_name);
        tv.setText(getResources().getString(R.string.character_related_anime));
        lv = (ListView) includedLayout.findViewById(R.id.list);
        loading =  myFragmentView.findViewById(R.id.loading_progress_layout);
        return myFragmentView;
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Trace: a false hint leaves the flag false and starts nothing; the first true hint starts
        // the task and sets the flag; any later call, true or false, does neither.
        if (!isFragmentVisible && isVisibleToUser) {
            animeTask = new CaracterRelatedAnimeTask(getActivity());
            animeTask.execute((Void) null);
        }
        if (!isFragmentVisible) {
            isFragmentVisible =  isVisibleToUser;
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Only a task still in the RUNNING state is cancelled when the fragment is destroyed.
        if(animeTask!=null&&animeTask.getStatus()== AsyncTask.Status.RUNNING){
            animeTask.cancel(true);
        }
    }

    /**
     * Loads the related anime off the UI thread and binds them to the list when done; as an inner
     * class it writes the fragment's fields directly.
     */
    private class CaracterRelatedAnimeTask  extends AsyncTask<Void,Void,Boolean> {

        private JsonParser jsonParser;
        private Context context;

        private int uid;

        private String token;

        public CaracterRelatedAnimeTask(Context context){
            this.context=context;
            this.token = "";
            this.uid=0;
            jsonParser=new JsonParser(context);
        }

        @Override
        protected void onPreExecute() {
            // Reads the saved uid and token on the UI thread before the background step; missing
            // values fall back to 0 and an empty string, which are still sent.
            SharedPreferences sharedPref= context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
            uid= sharedPref.getInt(context.getResources().getString(R.string.uid),0);
            token= sharedPref.getString(context.getResources().getString(R.string.token),"");
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                HashMap<String,String> param=new HashMap<>();
                param.put("action","getCharacterRelatedAnime");
                param.put(context.getResources().getString(R.string.uid),String.valueOf(uid));
                param.put(context.getResources().getString(R.string.token),token);
                param.put("pid",String.valueOf(pid));
                // Whatever list getAnimeList returns for the URL and form parameters replaces
                // animeArray.
                animeArray=jsonParser.getAnimeList(getResources().getString(R.string.url),param,false);
            }catch(Exception e){
                Log.d("Exception",String.valueOf(e.getLocalizedMessage()));
                return  false;
            }
            // Failure is reported both on an exception and on an empty result, so onPostExecute
            // shows the empty-list message in either case.
            return animeArray.size()>0?true:false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the fragment's reference so onDestroy does not try to cancel a finished task.
            animeTask = null;
            // Replaces the role codes "1", "2" and "3" in addedInfo with display labels; any other
            // value is left as it is.
            for (int i =0;animeArray.size()>i;i++){
                if(animeArray.get(i).addedInfo.equals("1"))
                    animeArray.get(i).addedInfo = "Hlavní postava";
                else if(animeArray.get(i).addedInfo.equals("2"))
                    animeArray.get(i).addedInfo = "Vedlejší postava";
                else if(animeArray.get(i).addedInfo.equals("3"))
                    animeArray.get(i).addedInfo = "Ostatní";
            }
            // The adapter is attached even on failure, so the list shows whatever animeArray
            // holds, possibly nothing.
            AnimeAdapter ad = new AnimeAdapter(context,R.layout.anime_list_item,animeArray);
            lv.setAdapter(ad);
            if(!success){
                TextView empty = (TextView) includedLayout.findViewById(R.id.empty_list);
                empty.setVisibility(View.VISIBLE);
            }
            loading.setVisibility(View.GONE);
            // Last step, after the adapter with its final labels is attached and the loading
            // layout is hidden.
            ListUtils.setDynamicHeight(lv);
        }
    }
}
