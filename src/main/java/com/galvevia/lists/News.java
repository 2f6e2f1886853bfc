package com.galvevia.lists;

import android.text.Html;
import android.text.Spanned;

public class News {
    public String cover;
    public String text;
    public String title;
    public String url;
    public String date;
    public String id;

    public News(String cover, String date, String title, String text, String url, String id){
        this.cover = cover;
        this.text = text;
        this.title = title;
        this.url = url;
        this.date = date;
        this.id = id;
    }

    /**
     * Splits on single spaces. At most limit words returns the whole text. Otherwise the first limit words
     * are joined with spaces and "..." follows the last one, so limit=3 turns "a b c d" into "a b
     * c...". Repeated spaces count as empty words.
     */
    public Spanned anotation(int limit){
        Spanned annotation;
        String[] words = text.split(" ");
        if(words.length <= limit) {
            annotation = Html.fromHtml(text);
        } else {
            String ret = "";
            for (int i = 0; i < limit; i++) {
                ret += words[i];
                if(i<limit-1) {
                    ret += " ";
                } else {
                    ret += "...";
                }
            }
            annotation = Html.fromHtml(ret);
        }
        return annotation;

    }
}
