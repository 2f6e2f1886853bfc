/*
 * Holds one user for UserAdapter. The first constructor builds a profile row whose info joins sex
 * with town or region. The second builds a chat row with the last message, unread count and online
 * and map flags. isChatItem tells the adapter which layout and tap action to use.
 */
package com.galvevia.lists;

public class User {
	public int uId;
	public String avatar, nick, info, sex, lastMessageTime, lastMessage, region, town;
	public boolean isChatItem;
	public int online, onMap, friendReq, friend, unreadMessage;
	
	public User(int uId, String avatar, String nick, String sex, String region, String town, int friend, int friendReq) {
		this.online = 0;
		this.onMap = 0;
		this.friend = 0;
		this.friendReq = 0;
		this.unreadMessage = 0;
		
		this.uId = uId;
		this.avatar = avatar;
		this.isChatItem = false;
		this.nick = nick;
		this.info = sex;
		this.friend = friend;
		this.friendReq = friendReq;
		
		// Example: sex "S" and town "T" give info "S, T". With a null or empty town, region is
		// used instead, as in "S, R".
		if(town != null && !town.equals("")) {
			this.info = this.info + ", " + town;
		} else {
			this.info = this.info +  ", " + region;
		}
	}
	
	/**
	 * A chat row keeps info as sex alone, and region and town stay null.
	 */
	public User(int uId, String avatar, String nick, String sex, String lastMessageTime, String lastMessage, int unreadMessage, int friend, int friendReq, int online, int onMap) {
		this.uId = uId;
		this.isChatItem = true;
		this.avatar = avatar;
		this.nick = nick;
		this.info = sex;
		this.lastMessageTime = lastMessageTime;
		this.lastMessage = lastMessage;
		this.unreadMessage = unreadMessage;
		this.friend = friend;
		this.online = online;
		this.onMap = onMap;
		this.friendReq = friendReq;
	}
}
