/*
 * Plain holder for one chat message, copying id, the isMe flag, message text, uid, avatar and
 * dateTime exactly as given.
 */
package com.galvevia.lists;

public class ChatMessage {
    public long id;
    public boolean isMe;
    public String message;
    public int uid;
    public String  avatar;
    public String  dateTime;

    public ChatMessage(long id, boolean isMe, String message, int uid, String avatar, String dateTime) {
        super();
        this.id = id;
        this.isMe = isMe;
        this.message = message;
        this.uid = uid;
        this.avatar = avatar;
        this.dateTime = dateTime;
    }
}
