/*
 * Gson model that holds a "count" value as text and turns it into an int.
 */
package com.prinero.chromecastwallpaper.model;

import com.google.gson.annotations.SerializedName;

public class Count {
    @SerializedName("count")
    private String countNum;

    public String getCountNum() {
        return countNum;
    }

    public int getCountNumInt() {
        String countNum = getCountNum();
        if(countNum.isEmpty()){
            return 0;
        }
        int result = 0;
        try {
            // For example "12" gives 12; text such as "12a", or a number past int range, fails to
            // parse and leaves 0.
            result = Integer.parseInt(countNum);
        } catch (NumberFormatException numberFormatException) {
            // not a number: count stays 0
        }
        return result;
    }
}
