/*
 * Models one notification and turns its type string into what the list shows and what a tap does.
 * getTitle, getText and getIcon each switch on type ("msg", "user", "rank", "search" or "faround")
 * to build the row's title, text and icon, and Action starts the matching screen with the ids and
 * names carried in uid, nick and info. An unknown type gives an empty title and text, the launcher
 * icon, and a tap that starts nothing.
 */
package com.galvevia.lists;

import android.content.Context;
import android.content.Intent;

import com.galvevia.AnimeActivity;
import com.galvevia.ChatActivity;
import com.galvevia.ChatingActivity;
import com.galvevia.ProfileActivity;
import com.galvevia.R;

public class Notification {
	/**
	 * title, when set, replaces the text getTitle would build. The constructor sets neither title
	 * nor avatar, so both start null.
	 */
	public String type, title, nick, info, avatar;
	public int uid;
	
	public Notification(String type, int uid, String nick, String info) {
		this.type = type;
		this.uid = uid;
		this.nick = nick;
		this.info = info;
	}
	
	/**
	 * Calls equals on type, so a null type throws NullPointerException here. The switch statements
	 * in getTitle, getText and getIcon throw the same way on a null String.
	 */
	public Boolean isMsg(){
		return type.equals("msg");
	}
	
	public Boolean isFaround(){
		return type.equals("faround");
	}
	
	public Boolean isSearch(){
		return type.equals("search");
	}
	
	public String getTitle(){
		String title;
		// A set title always wins. Otherwise it is built from type: "msg" with nick "N" gives
		// "Zpráva od N".
		if(this.title != null) {
			title = this.title;
		} else {
			switch(this.type) {
				case "msg":
					title = "Zpráva od " + nick;
					break;
				case "user":
					title = nick + " tě žádá o přátelství";
					break;
				case "rank":
					title = "Ohodnoť nedávno zhlédnuté anime";
					break;
				case "search":
					title = nick + " hledá nové přátelé";
					break;
				case "faround":
					title = "V okolí jsou přátelé";
					break;
				default:
					title = "";
			}
		}
		return title;
	}
	
	public String getText(){
		String text;
		switch(type) {
			case "msg":
				text = "Uživatel " + nick + " ti zasalal novou zprávu";
				break;
			case "user":
				text = nick + " ti zaslal žádost o přátelství";
				break;
			// For "rank", nick holds the text shown here, and Action passes it on as ANIME_NAME.
			case "rank":
				text = nick;
				break;
			case "search":
				text = info;
				break;
			case "faround":
				text = info;
				break;
			default:
				text = "";
		}
		return text;
	}
	
	public int getIcon(){
		int icon;
		switch(type) {
			case "msg":
				icon = R.drawable.notify_ic_chat_orange;
				break;
			case "user":
				icon = R.drawable.notify_ic_add_user_orange;
				break;
			case "rank":
				icon = R.drawable.notify_ic_star_orange;
				break;
			case "search":
				icon = R.drawable.notify_ic_user_search_map_orange;
				break;
			case "faround":
				icon = R.drawable.notify_ic_friends_around_orange;
				break;
			default:
				icon = R.mipmap.ic_launcher;
		}
		return icon;
	}
	
	/**
	 * For "rank", uid carries the anime id and info its rank. Only "msg" also passes nick as
	 * USER_NICK, next to the id.
	 */
	public void Action(Context ctx){
		if(type.equals("user")) {
			Intent profIntent = new Intent(ctx, ProfileActivity.class);
			profIntent.putExtra("USER_ID", uid);
			ctx.startActivity(profIntent);
		} else if(type.equals("msg")) {
			Intent chatIntent = new Intent(ctx, ChatingActivity.class);
            chatIntent.putExtra("USER_ID", uid);
			chatIntent.putExtra("USER_NICK", nick);
            ctx.startActivity(chatIntent);
		} else if(type.equals("rank")) {
			Intent animeIntent = new Intent(ctx, AnimeActivity.class);
            animeIntent.putExtra("ANIME_ID", uid);
			animeIntent.putExtra("ANIME_NAME", nick);
			animeIntent.putExtra("ANIME_RANK", info);
			// Put as the String "true", not a boolean, so the receiving screen has to read it as a
			// string extra.
			animeIntent.putExtra("RANK_REQUEST", "true");
            ctx.startActivity(animeIntent);
		} else if(type.equals("search")) {
			// "search" and "faround" both open the same screen at tab position 0 and pass no ids.
			Intent searchIntent = new Intent(ctx, ChatActivity.class);
            searchIntent.putExtra("TAB_POSITION", 0);
            ctx.startActivity(searchIntent);
		} else if(type.equals("faround")) {
			Intent faroundIntent = new Intent(ctx, ChatActivity.class);
            faroundIntent.putExtra("TAB_POSITION", 0);
            ctx.startActivity(faroundIntent);
		}
	}
}
