/*
 * Shows the friends of the profile being viewed, fetched once by FriendsTask the first time the
 * fragment becomes visible to the user. onCreateView takes the profile's user id from
 * ProfileActivity and the logged-in uid and token from SharedPreferences, then finds the list and
 * progress views. setUserVisibleHint starts the task. The task replaces userArray with the
 * server's list and builds a new UserAdapter on it, choosing the adapter form by whether a uid is
 * stored.
 */
package com.galvevia.fragments.profile;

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
import com.galvevia.ProfileActivity;
import com.galvevia.R;
import com.galvevia.lists.User;
import com.galvevia.lists.UserAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Obsahuje seznam přátel. Fragment stahuje přátele pomocí FriendsTask.
 */

public class FriendsProfileFragment extends Fragment {

	public int uid;
	public String token;

	private View myFragmentView;

	private View includedLayout;
	private ListView lv;
	private LinearLayout loading;

	private FriendsTask friendsTask;

	private List<User> userArray;

	/**
	 * Becomes true the first time the fragment is seen and never goes back, so later visibility
	 * changes start no further downloads.
	 */
	private boolean isFragmentVisible = false;

	/**
	 * Id of the profile whose friends are listed, as opposed to uid, the stored id of the current
	 * user.
	 */
	private int user_id;

	public FriendsProfileFragment() {
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userArray = new ArrayList<User>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ProfileActivity activity = (ProfileActivity) getActivity();
		this.user_id = activity.getDataInFragmentUID();

		SharedPreferences sharedPref = getActivity()
				.getSharedPreferences(
						getActivity().getResources().getString(
								R.string.package_name),
						Context.MODE_PRIVATE);
		this.uid = sharedPref.getInt(
				getActivity().getResources().getString(R.string.uid), 0);
		this.token = sharedPref.getString(getActivity().getResources()
				.getString(R.string.token), "");

		myFragmentView = inflater.inflate(R.layout.fragment_profile_friends,
				container, false);

		includedLayout = (View) myFragmentView
				.findViewById(R.id.id_of_friends_list);
		TextView list_name = (TextView) includedLayout
				.findViewById(R.id.list_name);
		list_name.setVisibility(View.GONE);
		setHasOptionsMenu(true);
		
		lv = (ListView) includedLayout.findViewById(R.id.list);
		registerForContextMenu(lv);

		loading = (LinearLayout) myFragmentView
				.findViewById(R.id.loading_progress_layout);

		return myFragmentView;
	}

	/**
	 * Spustí stahování přátel, když se fragment poprvé stane viditelným.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {

		super.setUserVisibleHint(isVisibleToUser);

		// For example, when first shown, the flag is false, so the task starts and the flag
		// becomes true. When hidden and shown again, the flag is already true and nothing runs.
		if (!isFragmentVisible && isVisibleToUser) {
			friendsTask = new FriendsTask(getActivity(), user_id, this.uid);
			friendsTask.execute((Void) null);
		}
		if (!isFragmentVisible) {
			isFragmentVisible = isVisibleToUser;
		}
	}

	/**
	 * Implementuje vnitøní asynctask pro stahování
	 */
	private class FriendsTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private JsonParser jsonParser;
		private int uid;
		private int user_id;

		/**
		 * The parameter order is user_id then uid, and the call in setUserVisibleHint passes them
		 * in that order.
		 */
		public FriendsTask(Context context, int user_id, int uid) {
			this.context = context;
			this.uid = uid;
			this.user_id = user_id;
			jsonParser = new JsonParser(context);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// zavolat HTTP funkci - pøi chybì vrátí false
				// jinak vrátí true
				HashMap<String, String> param = new HashMap<String, String>();
				param.put("action", "getFriends");
				// The profile's user_id is sent under the uid key, and no token is sent.
				param.put(context.getResources().getString(R.string.uid),
						String.valueOf(this.user_id));
				// Replaces the outer userArray from the background thread; the adapter is only
				// built on it afterwards, in onPostExecute.
				userArray = jsonParser.getUserList(getResources().getString(
						R.string.url), param, false);

			} catch (Exception e) {
				Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
				return false;
			}

			// An empty list counts as failure, which makes onPostExecute show the empty text.
			return (userArray.size() > 0) ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			friendsTask = null;

			//nastavit adapter
			UserAdapter ad;
			// uid is 0 when no login is stored, since that is the SharedPreferences default; in
			// that case the adapter is built without the extra arguments.
			if (uid == 0) {
				ad = new UserAdapter(context, R.layout.user_list_item,
						userArray);
			} else {
				ad = new UserAdapter(context, R.layout.user_list_item,
						userArray, 1, this.user_id);
			}
			lv.setAdapter(ad);

			//prázdný list, pokud false
			if (success == false) {
				TextView emptyList = (TextView) includedLayout
						.findViewById(R.id.empty_list);
				emptyList.setVisibility(View.VISIBLE);
			}

			//progressbar se ztratí, asynctask proběhl
			loading.setVisibility(View.GONE);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (friendsTask != null
				&& friendsTask.getStatus() == AsyncTask.Status.RUNNING) {
			friendsTask.cancel(true);
		}
	}

}
