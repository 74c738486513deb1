/*
 * Gson model for one image record. Gson fills each field from the JSON key named in its
 * SerializedName annotation. The constructor sets every field directly, for code that builds a
 * record by hand. Only the public id, the format and the secure URL can be read back.
 */
package com.prinero.chromecastwallpaper.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One image resource of the Admin API, as it comes in lists.
 */
public class WallPaper {

    @SerializedName("public_id")
    private String publicID;

    @SerializedName("format")
    private String format;

    @SerializedName("created_at")
    private Date createDate;

    @SerializedName("width")
    private int width;

    @SerializedName("height")
    private int height;

    @SerializedName("bytes")
    private int size;

    @SerializedName("url")
    private String url;

    @SerializedName("secure_url")
    private String secureUrl;

    public WallPaper(String id, String formatImage, Date createDate, int width, int height, int size, String url, String secureURL) {
        this.publicID = id;
        this.format = formatImage;
        this.createDate = createDate;
        this.width = width;
        this.height = height;
        this.size = size;
        this.url = url;
        this.secureUrl = secureURL;
    }

    public String getPublicID() {
        return publicID;
    }

    public String getFormat() {
        return format;
    }

    /**
     * The https address of the image; the list adapter loads its thumbnails from this one.
     */
    public String getSecureUrl() {
        return secureUrl;
    }
}
