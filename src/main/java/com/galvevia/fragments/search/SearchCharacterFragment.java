/*
 * Looks up characters matching the query from SearchActivity and shows them in a list.
 * onCreateView reads the query, finds the list and loading views, and launches
 * CharacterSearchTask. The task loads the saved uid and token from shared preferences before
 * running, sends them with the query off the UI thread, and then binds characterArray to a
 * CharacterAdapter and hides the loading layout. onDestroy cancels the task if it is still
 * running.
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
import com.galvevia.lists.CharacterAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchCharacterFragment extends Fragment{

	private View myFragmentView;
	
	View includedLayout;
	ListView lv;
	LinearLayout loading;
	/**
	 * Fully qualified because the plain name Character would resolve to java.lang.Character, which
	 * Java imports implicitly.
	 */
	private List<com.galvevia.lists.Character> characterArray;
	private String searchString;
	
	CharacterSearchTask characterSearchTask = null;
	private boolean isFragmentVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// An empty list keeps onPostExecute working when the background call fails before
		// reassigning characterArray.
		characterArray = new ArrayList<com.galvevia.lists.Character>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		
		// Throws ClassCastException unless the host activity is a SearchActivity.
		SearchActivity activity = (SearchActivity) getActivity();
		searchString = activity.getDataInFragment();
		
		myFragmentView = inflater.inflate(R.layout.fragment_search_character, container, false);
		includedLayout = myFragmentView.findViewById(R.id.id_of_character_search_list);
		((TextView) includedLayout.findViewById(R.id.list_name)).setVisibility(View.GONE);
		lv = (ListView)includedLayout.findViewById(R.id.list);
		loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);
		
		//create and execute character search task
		characterSearchTask = new CharacterSearchTask(getActivity());
		// Every new view starts its own task, so the query is sent again whenever the view is
		// recreated.
		characterSearchTask.execute((Void) null);
		
		return myFragmentView;
	}
	
	//fgt destroy
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Cancelling with true interrupts the worker thread; a cancelled task gets onCancelled
		// instead of onPostExecute.
		if(characterSearchTask != null && characterSearchTask.getStatus() == AsyncTask.Status.RUNNING)
			characterSearchTask.cancel(true);
	}	
	
	private class CharacterSearchTask extends AsyncTask<Void, Void, Boolean>
	{

		private Context context;
		private JsonParser jsonParser;
		private String token;
		private int uid;
		
		public CharacterSearchTask(Context context) {
			this.context = context;
			this.token = "";
			this.uid = 0;
			jsonParser = new JsonParser(context);
		}
		
		@Override
		protected void onPreExecute()
		{			
			// Reads preferences on the UI thread before doInBackground; absent entries become uid
			// 0 and an empty token.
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
	            param.put("action", "searchCharacter");
	            // The parameter names for uid and token come from string resources, the same keys
	            // used to read them from preferences.
	            param.put(context.getResources().getString(R.string.uid), String.valueOf(uid));
				param.put(context.getResources().getString(R.string.token), token);
				param.put("search_string", searchString);
				// The URL is looked up through the fragment's resources; the last argument is
				// false for this search.
				characterArray = jsonParser.getCharacterList(getResources().getString(R.string.url), param, false);   
				
		    } catch (Exception e) {
		    	// Logs "null" when the exception has no message, then reports failure.
		    	Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
		    	return false;
		    }
			
			// For example, 5 characters give true; none give false, so onPostExecute reveals the
			// empty-list label.
			if (characterArray.size() > 0)
				return true;
			else
				return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// Called on the UI thread after doInBackground; the adapter is bound on both success
			// and failure.
			CharacterAdapter ad = new CharacterAdapter(context, R.layout.character_list_item, characterArray);  
	        lv.setAdapter(ad);
			if(!success)
	        	((TextView)includedLayout.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
		
		@Override
		protected void onCancelled() 
		{
			// Nulling the field lets onDestroy's check skip a task already cancelled.
			characterSearchTask = null;
		}
		
	}
}
