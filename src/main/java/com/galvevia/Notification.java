package com.galvevia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.galvevia.service.NotificationEnum;

public final class Notification  {

	
	/**
	 * The "prefRingtones" preference defaults to true when it has never been set.
	 */
	public static Boolean ringtoneEnable(Context c){
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
		 return sharedPref.getBoolean("prefRingtones",true);
	}
	
	/**
	 * notyfytag is matched against NotificationEnum ordinals, so reordering that enum changes
	 * which screen a tag opens.
	 */
	public static void notification(Context c,String text,int notyfytag) {
		
		Boolean ringtone=ringtoneEnable(c);
		NotificationManager mgr = null;
		int icon = R.mipmap.avatar;
		mgr = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

		Uri notificationSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder ;
		if(ringtone){
		mBuilder = new NotificationCompat.Builder(
				c).setAutoCancel(true).setSmallIcon(icon)
				.setContentTitle(text)
				.setSound(notificationSound);
		}
		else {
			mBuilder = new NotificationCompat.Builder(
					c).setAutoCancel(true).setSmallIcon(icon)
					.setContentTitle(text);
		}
		// A tag that matches no case leaves resultIntent null, so no target activity is added to
		// the stack.
		Intent resultIntent =null;
		if(notyfytag==NotificationEnum.NOTIFY_CHAT.ordinal()){
			 resultIntent = new Intent(c,ChatActivity.class);
		}else if(notyfytag==NotificationEnum.NOTIFY_FRIEND_AROUND.ordinal()){
			 resultIntent = new Intent(c,ChatActivity.class);
			 // Both friend-related tags open ChatActivity with tab index 0. A chat tag opens it
			 // with no extra.
			 resultIntent.putExtra("TAB_POSITION", 0);
		}
		else if(notyfytag==NotificationEnum.NOTIFY_USER_SEARCH_FRIEND.ordinal()){
			 resultIntent = new Intent(c,ChatActivity.class);
			 resultIntent.putExtra("TAB_POSITION", 0);
		}

		

		
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(c);
		// Adds the back stack
		stackBuilder.addParentStack(MainActivity.class);
		// Adds the Intent to the top of the stack
		if(resultIntent!=null)stackBuilder.addNextIntent(resultIntent);
		// Gets a PendingIntent containing the entire back stack
		PendingIntent resultPendingIntent =
		        stackBuilder.getPendingIntent(
		            notyfytag,
		            PendingIntent.FLAG_UPDATE_CURRENT
		        );
		// The request code is the notification type, so FLAG_UPDATE_CURRENT updates only the
		// PendingIntent of the same type.
		mBuilder.setContentIntent(resultPendingIntent);
		
		
		NotificationManager mNotificationManager =
		    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
		// the notification type doubles as its id, so a later one of the same type replaces it
		mNotificationManager.notify(notyfytag, mBuilder.build());
		
	}
}
