/*
 * Searches authors by the query held in SearchActivity and lists the matches. onCreateView reads
 * the query, finds the list and loading views, and starts AuthorSearchTask. Its background step
 * posts only the action and the query, with no stored uid or token. Its UI-thread step binds
 * authorArray to an AuthorAdapter and hides the spinner, and onDestroy cancels a task still
 * running.
 */
package com.galvevia.fragments.search;

import android.content.Context;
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
import com.galvevia.lists.Author;
import com.galvevia.lists.AuthorAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchAuthorFragment extends Fragment{

	private View myFragmentView;
	
	View includedLayout;
	ListView lv;
	LinearLayout loading;
	private List<Author> authorArray;
	private String searchString;
	
	AuthorSearchTask authorSearchTask = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps authorArray non-null for the adapter built in onPostExecute when the request fails
		// before assignment.
		authorArray = new ArrayList<Author>();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		SearchActivity activity = (SearchActivity) getActivity();
		// The host must be a SearchActivity; the query is read once each time the view is created.
		searchString = activity.getDataInFragment();
		
		myFragmentView = inflater.inflate(R.layout.fragment_search_author, container, false);
		includedLayout = myFragmentView.findViewById(R.id.id_of_author_search_list);
		((TextView) includedLayout.findViewById(R.id.list_name)).setVisibility(View.GONE);
		lv = (ListView)includedLayout.findViewById(R.id.list);
		loading = (LinearLayout) myFragmentView.findViewById(R.id.loading_progress_layout);
		
		//create and execute author search task
		authorSearchTask = new AuthorSearchTask(getActivity());
		// A new task is started per onCreateView, so recreating the view repeats the request.
		authorSearchTask.execute((Void) null);
		
		return myFragmentView;
	}
	
	//fgt destroy
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Tasks that are pending or finished are left alone; cancelling a running one routes
		// completion to onCancelled.
		if(authorSearchTask != null && authorSearchTask.getStatus() == AsyncTask.Status.RUNNING)
			authorSearchTask.cancel(true);
	}	
	
	private class AuthorSearchTask extends AsyncTask<Void, Void, Boolean>
	{

		private Context context;
		private JsonParser jsonParser;
		private String token;
		private int uid;
		
		public AuthorSearchTask(Context context) {
			this.context = context;
			this.token = "";
			this.uid = 0;
			jsonParser = new JsonParser(context);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) 
		{
			try 
			{
				//make request parameters
	            HashMap<String, String> param = new HashMap<String, String>();
	            // The request holds only these two entries, because this task has no onPreExecute
	            // to load a uid or token.
	            param.put("action", "searchAuthor");
				param.put("search_string", searchString);
				// The last argument is false here; any exception from the parser or the resource
				// lookup lands in the catch below.
				authorArray = jsonParser.getAuthorList(getResources().getString(R.string.url), param, false);   
				
		    } catch (Exception e) {
		    	// A null message is logged as "null"; returning false keeps the previous
		    	// authorArray for display.
		    	Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
		    	return false;
		    }
			
			// For example, zero authors returned gives false, and the empty-list label is then
			// shown.
			if (authorArray.size() > 0)
				return true;
			else
				return false;
		}
		
		@Override
		protected void onPostExecute(final Boolean success) 
		{
			// On the UI thread the adapter is set even after a failure, so the list view is never
			// left without one.
			AuthorAdapter ad = new AuthorAdapter(context, R.layout.author_list_item, authorArray);  
	        lv.setAdapter(ad);
	        if(!success)
	        	((TextView)includedLayout.findViewById(R.id.empty_list)).setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
		}
		
		@Override
		protected void onCancelled() 
		{
			// With the field cleared, onDestroy no longer tries to cancel this task.
			authorSearchTask = null;
		}
		
	}
}
