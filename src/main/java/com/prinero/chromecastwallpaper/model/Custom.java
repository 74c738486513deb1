/*
 * Gson model of the "custom" object inside an image context, holding its count as raw text.
 */
package com.prinero.chromecastwallpaper.model;

import com.google.gson.annotations.SerializedName;

public class Custom {

    @SerializedName("count")
    private String count;

    public String getCount() {
        return count;
    }
}
