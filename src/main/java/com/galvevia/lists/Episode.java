/*
 * Carries one episode row's id, number, name, time and watch count; EpisodeAdapter treats watch
 * above zero as watched.
 */
package com.galvevia.lists;

public class Episode {
    int eId;
    String name;
    public String number;
    String time;
    public int watch;

    public Episode(int eId, String number, String name, String time, int watch){
        this.eId = eId;
        this.name = name;
        this.number = number;
        this.time = time;
        this.watch = watch;
    }
}
