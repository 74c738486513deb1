/*
 * Extends the WallPaper model with the tags and context of a single image. A detail response
 * deserializes into one object, and its nested Context leads through Custom to a count string.
 */
package com.prinero.chromecastwallpaper.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class WallpaperDetail extends WallPaper {

    @SerializedName("tags")
    private String[] tags;

    @SerializedName("context")
    private Context context;

    public WallpaperDetail(String id, String formatImage, Date createDate, int width, int height, int size, String url, String secureURL) {
        super(id, formatImage, createDate, width, height, size, url, secureURL);
    }

    public String[] getTags() {
        return tags;
    }

    public Context getContext() {
        return context;
    }
}
