/*
 * Holds one user's data for a map: position as a LatLng, user id, nick, avatar, a find-friends
 * mode flag with its text, a one-character sex code and info text, all public and set without
 * checks.
 */
package com.galvevia.lists;

import com.google.android.gms.maps.model.LatLng;

public class MapUserCoordinates {
    public LatLng location;
    public int uid;
    public String nick;
    public String avatar;
    public Boolean findFriendsMode;
    public String findFriendsModeText;
    public char sex;
    public String info;

    public MapUserCoordinates(int uid, LatLng location, String nick, String avatar, Boolean findFriendsMode, String findFriendsModeText, char sex, String info){
        this.location = location;
        this.uid = uid;
        this.nick = nick;
        this.avatar = avatar;
        this.findFriendsMode = findFriendsMode;
        this.findFriendsModeText = findFriendsModeText;
        this.sex = sex;
        this.info = info;
    }
}
