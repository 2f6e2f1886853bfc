/*
 * Holds one author entry for AuthorAdapter. studio is an int flag: the adapter treats 1 as a
 * studio and any other value as a person when it labels birthDate.
 */
package com.galvevia.lists;

public class Author {
    public int aId;
    public int studio;
    public String cover;
    public String name;

    public String birthDate;
    public String rank;
    public String addedInfo;

    public String kanjiName;
    public String sex;
    public String nationality;
    public String anotation;


    public Author(int aId, String cover, String name, String birthDate, int studio, String rank, String addedInfo) {
        this.aId        = aId;
        this.studio     = studio;
        this.cover      = cover;
        this.name       = name;
        this.birthDate  = birthDate;
        this.rank       = rank;
        this.addedInfo  = addedInfo;
    }
}
