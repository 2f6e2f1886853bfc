/*
 * Holds one comment and, for text over 170 characters, a cut preview plus a flag saying more text
 * exists; the show flag starts false and is toggled by CommentAdapter.
 */
package com.galvevia.lists;

public class Comment {
    public int uId, cId;
    public String text;
    public String date;
    public String rank;
    public String shortText;
    public String nick;
    public String avatar;
    public boolean moreText = false;
    public boolean show = false;

    private final int maxShortTextLen = 170;

    public Comment(int cId, int uId, String avatar, String nick, String text, String date, String rank){
        this.uId = uId;
        this.cId = cId;
        this.avatar = avatar;
        this.nick = nick;
        this.text = text;
        this.date = date;
        this.rank = rank;

        // A 200-character text gives a 173-character shortText; otherwise shortText stays null.
        if (text.length() > maxShortTextLen){
            this.shortText = text.substring(0, maxShortTextLen) + "...";
            moreText = true;
        }
    }
}
