/*
 * Plain data holder for one anime row: the constructors copy the values they are given and build
 * info, the one-line summary that AnimeAdapter shows, from type, year and episodes.
 */
package com.galvevia.lists;

public class Anime {
    public int aId;
    public String cover;
    public String name;
    public String info;
    public String rank;

    public String type;
    public String year;
    public String episodes;
    /**
     * The adapter hides the state strip for 'x'. Both constructors overwrite this default with the
     * value they are given.
     */
    public char animeListState = 'x';
    public String addedInfo;

    public String timeToEpisode;
    public String tags;
    public String anotation;


    public Anime(int aId, String cover, String name, String type, String year, String episodes, String rank, char animeListState) {
        this.aId      = aId;
        this.cover    = cover;
        this.name     = name;
        // For example, type T, year Y and episodes "12" give "T | Y | 12ep". A null part prints as
        // null.
        this.info     = type + " | " + year + " | " + episodes + "ep";
        this.rank     = rank;
        this.type     = type;
        this.year     = year;
        this.episodes = episodes;
        this.animeListState = animeListState;
        this.addedInfo = "";
    }

    public Anime(int aId, String cover, String name, String type, String year, String episodes, String rank, char animeListState, String addedInfo) {
        this.aId      = aId;
        this.cover    = cover;
        this.name     = name;
        this.info     = type + " | " + year + " | " + episodes + "ep";
        this.rank     = rank;
        this.type     = type;
        this.year     = year;
        this.episodes = episodes;
        this.animeListState = animeListState;
        this.addedInfo = addedInfo;
    }
}
