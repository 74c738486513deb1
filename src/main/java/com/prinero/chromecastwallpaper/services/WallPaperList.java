/*
 * Gson model of one page of an image listing. The "resources" array becomes WallPaper objects, and
 * "next_cursor" holds the token that a caller sends back to fetch the next page.
 */
package com.prinero.chromecastwallpaper.services;

import com.prinero.chromecastwallpaper.model.WallPaper;
import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class WallPaperList {

    @SerializedName("resources")
    private List<WallPaper> wallPapers;

    @SerializedName("next_cursor")
    private String nextCursor;

    public WallPaperList(){}

    public  List<WallPaper> getWallPapers(){
        return wallPapers;
    }

    /**
     * Shuffles the stored list in place whatever the argument and returns that same list, so later
     * calls to getWallPapers() also see the new order.
     */
    public List<WallPaper> getWallPapers(Boolean shuffle){
        //shuffle
        Collections.shuffle(wallPapers);
        return wallPapers;
    }

    public String getNextCursor() {
        return nextCursor;
    }
}
