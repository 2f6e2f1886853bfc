/*
 * Runs an anime search against the server when the fragment's view is built and shows the matches
 * in a list. onCreateView takes the query from the hosting SearchActivity, finds the list and
 * loading views, and starts AnimeSearchTask. The task loads the stored uid and token on the UI
 * thread, posts them with the query in the background, then fills the list and hides the spinner
 * on the UI thread. The fragment and task share animeArray, and onDestroy cancels a task that is
 * still running.
 */
package com.galvevia.fragments.search;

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
import com.galvevia.SearchActivity;
import com.galvevia.lists.Anime;
import com.galvevia.lists.AnimeAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAnimeFragment extends Fragment{
	
	private View myFragmentView;
	
	View includedLayout;
	ListView lv;
	LinearLayout loading;
	private List<Anime> animeArray;
	private String searchString;
	
	AnimeSearchTask animeSearchTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Starts empty so onPostExecute has a list to wrap even when the request throws before
		// animeArray is reassigned.
		animeArray = new ArrayList<Anime>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{		
		// The host must be a SearchActivity, or this cast throws.
		SearchActivity activity = (SearchActivity) getActivity();
		searchString = activity.getDataInFragment();
		
		myFragmentView = inflater.inflate(R.layout.fragment_search_anime, container, false);
		includedLayout = myFragmentView.findViewById(R.id.id_of_anime_search_list);
		((TextView) includedLayout.findViewById(R.id.list_name)).setVisibility(View.GONE);
		lv = (ListView)includedLayout.findViewById(R.id.list);
		loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);
		
		//create and execute anime search task
		animeSearchTask = new AnimeSearchTask(getActivity());
		// Each call to onCreateView starts a fresh task, so a recreated view sends the query
		// again.
		animeSearchTask.execute((Void) null);
		
		return myFragmentView;
	}
	
	//fgt destroy
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Only a RUNNING task is cancelled; cancel(true) also interrupts the background thread,
		// and onCancelled then runs instead of onPostExecute.
		if(animeSearchTask != null && animeSearchTask.getStatus() == AsyncTask.Status.RUNNING)
			animeSearchTask.cancel(true);
	}	
	
	private class AnimeSearchTask extends AsyncTask<Void, Void, Boolean>
	{

		private Context context;
		private JsonParser jsonParser;
		private String token;
		private int uid;
		
		public AnimeSearchTask(Context context) {
			this.context = context;
			this.token = "";
			this.uid = 0;
			jsonParser = new JsonParser(context);
		}
		
		@Override
		protected void onPreExecute()
		{			
			// Runs on the UI thread before doInBackground; missing keys fall back to uid 0 and an
			// empty token.
			SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
			uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
			token= sharedPref.getString(context.getResources().getString(R.string.token), "");
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				//make request parameters
	            HashMap<String, String> param = new HashMap<String, String>();
	            param.put("action", "searchAnime");
	            param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
				param.put(context.getResources().getString(R.string.token), token);
				param.put("search_string", searchString);
				// The URL comes from the fragment's resources, not the task's context; unlike the
				// other search fragments, the last argument here is true.
				animeArray = jsonParser.getAnimeList(getResources().getString(R.string.url), param, true);   
				
		    } catch (Exception e) {
		    	// String.valueOf turns a null message into "null" for Log.d; returning false
		    	// leaves animeArray as it was.
		    	Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
		    	return false;
		    }
			
			// For example, 3 results give true; an empty list gives false, which makes
			// onPostExecute show the empty-list label.
			if (animeArray.size() > 0)
				return true;
			else
				return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Runs on the UI thread after doInBackground and binds the adapter whatever the
			// result, so a failed search shows an empty list rather than none.
			AnimeAdapter ad = new AnimeAdapter(context, R.layout.anime_list_item, animeArray);  
	        lv.setAdapter(ad);
	        if(!success)
	        	((TextView)includedLayout.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
		
		@Override
		protected void onCancelled() 
		{
			// Clearing the field makes onDestroy's null check skip a task that was already
			// cancelled.
			animeSearchTask = null;
		}
		
	}
}
