/*
 * One friend row in the map-sharing list. A disable value of 0 means sharing is on, and any other
 * value means it is off.
 */
package com.galvevia.lists;

public class SelectFriendsOnMap {
	public int uid;
	public String nick;
	public int disable;

	public SelectFriendsOnMap(int uid, String nick, int disable) {
		this.uid = uid;
		this.nick = nick;
		this.disable = disable;
	}
}
