/*
 * Holds one character entry for CharacterAdapter. The constructor combines sex, an optional type
 * and the age into the info line.
 */
package com.galvevia.lists;

public class Character {
    public int cId; // ID postavy
    public String cover;
    public String name; // Levi
    public String info; // např.: muž, 22 let
    public String rank; // 100

    public String addedInfo; // "orphans"
    /**
     * 'x' hides the adapter's state strip. The constructor overwrites this default.
     */
    public char characterListState = 'x';

    public String type;
    public String year; // 15

    public String kanjiName;
    public String anotation;
    public String tags; //vyčtené tagy

    public String sex;
    public String bodyHeight;
    public String bodyWeight;
    public String birthDate;


    public Character(int cId, String cover, String name, String type, String sex, String year, String rank, char characterListState, String addedInfo) {
        this.cId   = cId;
        this.cover = cover;
        this.name  = name;
        this.rank  = rank;
        // A null or blank type adds nothing. For example, sex S, type "T" and year "3" give "S, T,
        // 3 roky".
        this.info  = sex + ((type == null || type.trim().isEmpty()) ? "" : (", " + type)) + getYearStringWithEndingText(year);
        this.characterListState = characterListState;
        this.addedInfo = addedInfo;
    }

    // slouží pouze vrátit řetězec roků plus ukončení textu (( let, ( roky, ( rok ))))
    private String getYearStringWithEndingText (String year) {
        String yearText = "";

        // The comparison is on exact strings: "1" takes rok, "2" to "4" take roky, and anything
        // else, including "21" or "05", takes let. Null or "0" adds nothing.
        if (year == null || year.equals("0")) return yearText;

        if (year.equals("1")) yearText = ", " + year + " rok";
        else
        if (year.equals("2") || year.equals("3") || year.equals("4")) yearText = ", " + year + " roky";
        else
            yearText = ", " + year + " let";

        return yearText;
    }
}
