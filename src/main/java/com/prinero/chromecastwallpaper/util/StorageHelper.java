/*
 * Keeps two kinds of state in one private SharedPreferences file: a Gson-encoded JSON array of
 * unlocked wallpaper strings, and a usage counter per calendar day. Unlocking reads the whole
 * array, appends one entry and rewrites it. The counter is read, incremented and written under a
 * key built from today's date.
 */
package com.prinero.chromecastwallpaper.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class StorageHelper {
    private static final StorageHelper ourInstance = new StorageHelper();
    private static final String KEY             = "BeautyWallpaper";
    private static final String usedQuota       = "usedQuota";
    private static final String unlockWallpaperKEY = "unlockedWallpapers";

    public static StorageHelper getInstance() {
        return ourInstance;
    }

    private StorageHelper() {
    }

    public void storeUnlockedWallpapers(Context ctx, List<String> wallpapers) {
        Gson gson = new Gson();
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String idsJson = gson.toJson(wallpapers);
        editor.putString(unlockWallpaperKEY, idsJson);
        editor.apply();
    }

    public void storeUnlockWallpaper(Context ctx, String wallpaper) {
        // Arrays.asList is fixed-size, so it is copied into an ArrayList before adding; no
        // duplicate check is made, so one wallpaper can appear twice.
        List<String> unlockedWallpapers = new ArrayList<String>(Arrays.asList(getUnlockedWallpapers(ctx)));
        unlockedWallpapers.add(wallpaper);
        storeUnlockedWallpapers(ctx, unlockedWallpapers);
    }

    public String[] getUnlockedWallpapers(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // A missing key falls back to "[]", giving an empty array rather than null.
        return gson.fromJson(prefs.getString(unlockWallpaperKEY, "[]"), String[].class);
    }
    public Boolean isWallpaperUnlocked(Context ctx, String wallpaper) {
        return Arrays.asList(getUnlockedWallpapers(ctx)).contains(wallpaper);
    }


    // The quota is stored per day, keyed by the current date.
    public void storeUsedQuota(Context ctx, int usedQuota) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Keying by the date means each new day reads 0 through getInt's default, with no reset
        // step.
        editor.putInt(getDate(), usedQuota);
        editor.apply();
    }

    public int getUsedQuota(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        return prefs.getInt(getDate(), 0);
    }

    public void addUsedQuota(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(KEY, Context.MODE_PRIVATE);
        // Reads today's count and stores it plus one, so a stored 2 becomes 3.
        storeUsedQuota(ctx, prefs.getInt(getDate(), 0) + 1);
    }


    private String getDate() {
        // Formats in the device's default time zone, so days roll over at local midnight.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date());
    }
}
