/*
 * Shows friends with a checkbox and turns sharing the user's position with each friend on or off.
 * Tapping a row or its box goes to onClickRow, which works out the new state from the box. It sets
 * the box, starts a SelectFriendsOnMapTask and updates the model right away. The task posts the
 * change to the server with the stored uid and token. On failure it shows an error dialog and puts
 * both the box and the model back. The adapter-wide click flag lets only one request run at a
 * time.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.JsonParser;
import com.galvevia.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class SelectFriendsOnMapAdapter extends ArrayAdapter<SelectFriendsOnMap> {

	Context context;
	int layoutResourceId;
	List<SelectFriendsOnMap> data;
	/**
	 * click is 1 while a request is running and 0 otherwise. All rows share it, so taps on any row
	 * are ignored until onPostExecute resets it.
	 */
	int uid, click;
	String token;

	public SelectFriendsOnMapAdapter(Context context, int layoutResourceId, List<SelectFriendsOnMap> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		
		// Taháme data uživatele
		SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		
		// Read only once, when the adapter is built. Missing values give 0 and "", and these are
		// sent to the server as they are.
		this.uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
		this.token = sharedPref.getString(context.getResources().getString(R.string.token), "");
		
		this.click = 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		SelectFriendsOnMapHolder holder;

		if (row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new SelectFriendsOnMapHolder();
			holder.nick = (TextView) row.findViewById(R.id.select_friends_on_map_nick);
			holder.friendState = (CheckBox) row.findViewById(R.id.select_friends_on_map_state);

			row.setTag(holder);
		} else {
			holder = (SelectFriendsOnMapHolder) row.getTag();
		}

		SelectFriendsOnMap friends = data.get(position);
		holder.nick.setText(friends.nick);
		// A checked box means sharing is on (disable == 0).
		if (friends.disable == 0) {
			holder.friendState.setChecked(true);
		} else { 
			holder.friendState.setChecked(false);
		}

		// The checkbox passes true and the row passes false. onClickRow needs this because the box
		// has already flipped itself by the time its own listener runs.
		holder.friendState.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onClickRow(v, position, true);
			}
		});
		
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v){
				onClickRow(v, position, false);
			}
		});

		return row;
	}

	/**
	 * v is either the row or the checkbox itself. findViewById on the checkbox returns the box,
	 * because its own id matches. For a tap on the box, isChecked already shows the new state, so
	 * an unchecked box means sharing is being turned off. For a tap on the row, the box is
	 * unchanged: if it was checked, it gets unchecked here and action 1 is sent. Example: a row
	 * tap on a checked box leads to the first branch, the box unchecked, the request sent with
	 * add=1, and disable set to 1.
	 */
	private void onClickRow(View v, int position, Boolean checkbox){
		CheckBox friendState = (CheckBox) v.findViewById(R.id.select_friends_on_map_state);

		if (click == 0) {
			click = 1;
			if((!checkbox && friendState.isChecked())  || (checkbox && !friendState.isChecked()) ) {
				// Zakáz sdílení pozice
				if (!checkbox) {
					friendState.setChecked(false);
				}
				// The model changes before the server answers. A failed request is undone in
				// onPostExecute.
				new SelectFriendsOnMapTask(context, this.uid, this.token, 1, data.get(position).uid, data.get(position).nick, friendState, v).execute();
				data.get(position).disable = 1;
			} else {
				// Povol sdílení pozice
				if (!checkbox) {
					friendState.setChecked(true);
				}
				new SelectFriendsOnMapTask(context, this.uid, this.token, 0, data.get(position).uid, data.get(position).nick, friendState, v).execute();
				data.get(position).disable = 0;
			}
		} else if (checkbox) {
			// The tap is ignored while a request runs, so the flip it already made is undone.
			friendState.toggle();
		}
	}

	static class SelectFriendsOnMapHolder {
		TextView nick;
		CheckBox friendState;
	}

	/**
	 * Sends one change, adding or removing a friend from the set that sees the position. action 1
	 * turns sharing off and 0 turns it on, and the value is sent as "add".
	 */
	public class SelectFriendsOnMapTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private JsonParser jsonParser;
		private int uid, action, friendId;
		private String token, friendNick;
		CheckBox friendState;
		View v;

		public SelectFriendsOnMapTask(Context context, int uid, String token, int action, int friendId, String friendNick, CheckBox friendState, View v) {
			this.context = context;
			this.jsonParser = new JsonParser(context);
			this.uid = uid;
			this.token = token;
			this.action = action;
			this.friendId = friendId;
			this.friendNick = friendNick;
			this.friendState = friendState;
			this.v = v;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			JSONObject json;
			// res stays "" unless the server sends a result, so such a reply counts as a failure.
			String res = "";
			try {
				HashMap<String, String> param = new HashMap<>();
				
				param.put(context.getResources().getString(R.string.uid), String.valueOf(this.uid));
				param.put(context.getResources().getString(R.string.token), this.token);
				param.put("friendId", String.valueOf(this.friendId));
				param.put("action", "editSelectFriendsOnMap");
				param.put("add", String.valueOf(this.action));
				
				json = jsonParser.makePostRequestHTTP(context.getResources().getString(R.string.url), param, true);
				
				if (json != null) {
					// JSONObject.get throws JSONException when the key is missing. The catch turns
					// that into false.
					if (json.get("result") != null) res = json.get("result").toString();
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.d("Exception", String.valueOf(e.getLocalizedMessage()));
				return false;
			}
			// Only the exact reply "selectOk" counts as success.
			return res.equals("selectOk");
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (!success) {
				jsonParser.infoDialogDinamic(context, context.getResources().getString(R.string.saving_error_title), context.getResources().getString(R.string.saving_error_text), context.getResources().getString(R.string.continue_text));
				// The server kept the old state, so the box and the model go back to it.
				friendState.setChecked(this.action == 1);
				// Example: a failed action 1 leaves the box checked and sets disable back to 0.
				// The friend is found by uid, not by position, because the list can change while
				// the request runs.
				for (SelectFriendsOnMap f : data) if (f.uid == this.friendId) f.disable = 1 - this.action;
			} else if(this.action == 0) {
				Toast.makeText(this.context, "Sdílení pozice s " + this.friendNick + " povoleno", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.context, "Sdílení pozice s " + this.friendNick + " zakázáno", Toast.LENGTH_SHORT).show();
			}
			
			// Reset after success and after failure alike, so the next tap is accepted.
			click = 0;
		}
	}
}
