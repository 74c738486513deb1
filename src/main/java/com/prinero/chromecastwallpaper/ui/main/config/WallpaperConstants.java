/*
 * Holds constants shared across the UI, among them the intent extra key under which the list
 * fragments pass a selected wallpaper's public ID.
 */
package com.prinero.chromecastwallpaper.ui.main.config;

public class WallpaperConstants {

    public static final String KEY_WALLPAPER_DETAIL_INTENT = "key_selected_wallpaper_public_id";
    public static final int quota = 10;
    public static final Boolean isAdsOn = true;
    public static final String REWARD_PROD_ID = "YOUR_REWARD_AD_UNIT_ID";
    public static final String REWARD_DEBUG_ID = "ca-app-pub-3940256099942544/5224354917";


}
