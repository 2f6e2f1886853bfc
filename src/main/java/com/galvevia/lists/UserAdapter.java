/*
 * Binds User items to rows. Chat rows show the last message, its time, and the online, unread and
 * map markers. Other rows show the info line. A tap opens the chat with a chat user, or else the
 * profile. When the adapter is built with type 1 and a userId equal to the logged-in uid, a long
 * press offers removing the friend. A FriendRemoveTask then posts the removal and, on success,
 * drops that User from the list. The task reads the adapter's uid and token when it runs.
 */
package com.galvevia.lists;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvevia.ChatingActivity;
import com.galvevia.ImageStorage;
import com.galvevia.JsonParser;
import com.galvevia.ProfileActivity;
import com.galvevia.R;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UserAdapter extends ArrayAdapter<User> {

	Context context;
	/**
	 * type and userId are set only by the second constructor. The first leaves type 0, so rows
	 * never get the long-press action.
	 */
	int layoutResourceId, type, userId, uid;
	ImageStorage imgStor;
	List<User> data;
	String token;

	public UserAdapter(Context context, int layoutResourceId, List<User> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		imgStor = new ImageStorage();
		this.type = 0;
	}
	
	public UserAdapter(Context context, int layoutResourceId, List<User> data, int type, int userId) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		imgStor = new ImageStorage();
		this.type = type;
		this.userId = userId;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		UserHolder holder;
		
		// Read again on every getView, so the check at the long-press condition and the
		// FriendRemoveTask use the stored values current at bind time.
		SharedPreferences sharedPref = context.getSharedPreferences(context.getResources().getString(R.string.package_name), Context.MODE_PRIVATE);
		this.uid = sharedPref.getInt(context.getResources().getString(R.string.uid), 0);
		this.token = sharedPref.getString(context.getResources().getString(R.string.token), "");

		if(row == null) {
			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);

			holder = new UserHolder();
			holder.avatar = (ImageView) row.findViewById(R.id.user_list_item_img);
			holder.nick = (TextView) row.findViewById(R.id.user_list_item_nick);
			holder.info_or_last_message = (TextView) row.findViewById(R.id.author_list_item_info);
			holder.lastMessageTime = (TextView) row.findViewById(R.id.userlist_item_last_chat_time);
			holder.unreadMessageLayout = (RelativeLayout) row.findViewById(R.id.user_list_item_unread);
			holder.unreadMessage = (ImageView) row.findViewById(R.id.user_list_item_unread_state);
			holder.onlineLayout = (RelativeLayout) row.findViewById(R.id.user_list_item_on_off);
			holder.online = (ImageView) row.findViewById(R.id.user_list_item_on_off_state);
			holder.avatarContainer = (RelativeLayout.LayoutParams) row.findViewById(R.id.user_list_item_img_container).getLayoutParams();
			holder.friend = (ImageView) row.findViewById(R.id.user_list_item_friend);
			holder.friendReq = (ImageView) row.findViewById(R.id.user_list_item_friend_req);
			holder.map = (ImageView) row.findViewById(R.id.user_list_item_map);
			
			row.setTag(holder);
		} else {
			holder = (UserHolder)row.getTag();
		}

		final User user = data.get(position);
		this.imgStor.setImgInActivity(user.avatar, user.avatar, holder.avatar, 'u', true);
		holder.nick.setText(user.nick);
		
		// A friend request takes precedence: friendReq 1 together with friend 1 shows only the
		// request icon.
		if(user.friendReq == 1) {
			holder.friendReq.setVisibility(View.VISIBLE);
			holder.friend.setVisibility(View.GONE);
		} else if(user.friend == 1) {
			holder.friend.setVisibility(View.VISIBLE);
			holder.friendReq.setVisibility(View.GONE);
		} else {
			holder.friend.setVisibility(View.GONE);
			holder.friendReq.setVisibility(View.GONE);
		}
		
		if(user.isChatItem == true) {
			// setMargins works in pixels. The changed params belong to this row's container, and
			// setting them again makes the layout apply the new margin.
			holder.avatarContainer.setMargins(32, 0, 0, 0);
			RelativeLayout relCon = (RelativeLayout) row.findViewById(R.id.user_list_item_img_container);
			relCon.setLayoutParams(holder.avatarContainer);
			holder.lastMessageTime.setVisibility(View.VISIBLE);
			holder.lastMessageTime.setText(user.lastMessageTime);
			holder.info_or_last_message.setText(user.lastMessage);
			holder.onlineLayout.setVisibility(View.VISIBLE);
			
			if(user.online == 1) {
				holder.online.setImageResource(R.color.online);
			} else {
				holder.online.setImageResource(R.color.offline);
			}
			
			if(user.unreadMessage == 0) {
				holder.unreadMessageLayout.setVisibility(View.VISIBLE);
			} else {
				holder.unreadMessageLayout.setVisibility(View.GONE);
			}
			
			if(user.onMap == 1) {
				holder.map.setVisibility(View.VISIBLE);
			} else {
				holder.map.setVisibility(View.GONE);
			}
		} else {
			holder.info_or_last_message.setText(user.info);
		}
		
		row.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// A chat row opens the conversation with both the id and the nick. Any other row
				// opens the profile with the id only.
				if(data.get(position).isChatItem == true) {
					Intent chatIntent = new Intent(context, ChatingActivity.class);
					chatIntent.putExtra("USER_ID", data.get(position).uId);
					chatIntent.putExtra("USER_NICK", data.get(position).nick);
					context.startActivity(chatIntent);
				} else {
					Intent profIntent = new Intent(context, ProfileActivity.class);
					profIntent.putExtra("USER_ID", data.get(position).uId);
					context.startActivity(profIntent);
				}
			}
		});
		
		// Both values are compared on each bind, so a row gets the long-press option only while
		// the stored uid matches userId.
		if(type == 1 && userId == uid) {
			row.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// The dialog has a single item, so the clicked index is not checked: any
					// choice starts the removal.
					final CharSequence[] items = {"Odebrat z přátel"};
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Akce pro uživatele " + data.get(position).nick + ":");
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							// The task gets the user shown in this row and later removes that
							// user, wherever an earlier removal has moved them.
							new FriendRemoveTask(context, user.uId, user).execute((Void)null);
						}
					});
					
					AlertDialog alert = builder.create();
					alert.show();
					// Consumed, so the release does not also fire the row's click.
					return true;
				}
			});
		}

		return row;
	}
	
	/**
	 * The cleared list is the one given to super. newData must not be that same list, or clear
	 * empties it first.
	 */
	public void refill(List<User> newData) {
		this.data.clear();
		this.data.addAll(newData);
		this.notifyDataSetChanged();
	}

	/**
	 * avatarContainer is the container's own LayoutParams object, not a copy, so margin changes
	 * made through it apply to that row's container.
	 */
	static class UserHolder {
		ImageView avatar, online, unreadMessage, friend, friendReq, map;
		TextView nick, info_or_last_message, lastMessageTime;
		RelativeLayout.LayoutParams avatarContainer;
		RelativeLayout unreadMessageLayout, onlineLayout;
	}
	
	/**
	 * Posts the removal of one friend. On success, onPostExecute removes that User object from the
	 * shared list and refreshes the adapter. On any failure it shows an error dialog and leaves
	 * the list as it was.
	 */
	public class FriendRemoveTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private JsonParser jsonParser;
		private int user_id;
		private User user;
		private boolean result;
		private String ok;

		public FriendRemoveTask(Context context, int user_id, User user) {			
			this.context = context;
			this.jsonParser = new JsonParser(context);
			this.user_id = user_id;
			this.ok = "";
			this.user = user;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			JSONObject json;
			try {
				HashMap<String, String> param = new HashMap<String, String>();
				
				param.put("action", "sendFriendRemove");
				// The uid key carries the friend being removed. "my" carries the logged-in uid,
				// read from the outer adapter when the task runs.
				param.put(context.getResources().getString(R.string.uid), String.valueOf(this.user_id));
				param.put("my", String.valueOf(uid));
				param.put(context.getResources().getString(R.string.token), token);

				json = this.jsonParser.makePostRequestHTTP(context.getResources().getString(R.string.url), param, true);
				if (json != null) {
					// A reply without "fOk" makes get throw, which is caught as a failure. Success
					// also needs the value to equal "sendFriendRemove", which onPostExecute
					// checks.
					ok = json.get("fOk").toString();
					if (ok == null) return false;
				} else {
					return false;
				}
			} catch (Exception e) {
				Log.d("Exception get profile", String.valueOf(e.getLocalizedMessage()));
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			if (success && ok.equals("sendFriendRemove")) {
				// The friend_removed string is formatted with the removed user's nick.
				Toast.makeText(this.context, this.context.getResources().getString(R.string.friend_removed, user.nick), Toast.LENGTH_LONG).show();
				// Removes the user as an object, so an earlier removal that shifted the list
				// cannot make this one drop another row. After a refill it removes nothing.
				data.remove(user);
				UserAdapter.this.notifyDataSetChanged();
			} else {
				this.jsonParser.infoDialogDinamic(this.context, context.getResources().getString(R.string.saving_error_title), context.getResources().getString(R.string.saving_error_text), context.getResources().getString(R.string.continue_text));
			}
		}
	}
}
