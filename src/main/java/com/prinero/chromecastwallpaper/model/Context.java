/*
 * Gson mapping of a JSON "context" object, exposing only its nested "custom" object.
 */
package com.prinero.chromecastwallpaper.model;

import com.google.gson.annotations.SerializedName;

public class Context {

    @SerializedName("custom")
    private Custom custom;

    public Custom getCustom() {
        return custom;
    }

}
