/*
 * Holds one entry of a wall feed: who posted it (uId, nick, avatar), when, the title text and, for
 * richer entries, a linked item with its id, name, rank and an extra info line. getTitle and
 * getInfo supply the display text, and Action turns a tap into opening the matching detail screen.
 */
package com.galvevia.lists;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;

import com.galvevia.AnimeActivity;
import com.galvevia.CharacterActivity;

public class Wall {

    public int wId;
    public int wallItemType;
    public int uId;
    public String nick;
    public String avatar;
    public String date;
    public String title;
    public int id;
    public char idType;
    public String idName;
    public String idRank;
    public String moreInfoText;
    public String status;

    /**
     * Short form for entries without a linked item: id stays 0, idType stays the zero character,
     * and idName, idRank and moreInfoText stay null.
     */
    public Wall(int wId, int wallItemType, int uId, String nick, String avatar, String date, String title) {
        this.wId = wId;
        this.wallItemType = wallItemType;
        this.uId = uId;
        this.nick = nick;
        this.avatar = avatar;
        this.date = date;
        this.title = title;
    }

    public Wall(int wId, int wallItemType, int uId, String nick, String avatar, String date, String title, int id, char idType, String idName, String idRank, String moreInfoText) {
        this.wId = wId;
        this.wallItemType = wallItemType;
        this.uId = uId;
        this.nick = nick;
        this.avatar = avatar;
        this.date = date;
        this.title = title;
        this.id = id;
        this.idType = idType;
        this.idName = idName;
        this.idRank = idRank;
        this.moreInfoText = moreInfoText;
    }

    /**
     * Only the nick is bolded, with the title after a space, and both are read as HTML, so nick
     * "Ann" and title "rated X" show a bold Ann followed by rated X.
     */
    public Spanned getTitle(){
        return Html.fromHtml("<b>" + nick + "</b> " + title);
    }

    public String getInfo(){
        return moreInfoText;
    }

    /**
     * Six type codes open the anime screen and six open the character screen, each passing id,
     * idName and idRank under that screen's keys. For example, type 10 starts AnimeActivity with
     * ANIME_ID set to id. Any other type does nothing.
     */
    public void Action(Context ctx){

        if(wallItemType == 2 || wallItemType == 10 || wallItemType == 15 || wallItemType == 24 || wallItemType == 25 || wallItemType == 32){
            Intent intent = new Intent(ctx, AnimeActivity.class);
            intent.putExtra("ANIME_ID", this.id);
            intent.putExtra("ANIME_NAME", this.idName);
            intent.putExtra("ANIME_RANK", this.idRank);
            ctx.startActivity(intent);
        }
        else if(wallItemType == 3 || wallItemType == 11 || wallItemType == 16 || wallItemType == 26 || wallItemType == 27 || wallItemType == 33){
            Intent intent = new Intent(ctx, CharacterActivity.class);
            intent.putExtra("CHARACTER_ID", this.id);
            intent.putExtra("CHARACTER_NAME", this.idName);
            intent.putExtra("CHARACTER_RANK", this.idRank);
            ctx.startActivity(intent);
        }
    }

}
