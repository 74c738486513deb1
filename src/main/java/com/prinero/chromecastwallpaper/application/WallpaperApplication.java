/*
 * Keeps the application context in a static field for code without a Context, and on each app
 * start stores an empty unlocked-wallpaper list.
 */
package com.prinero.chromecastwallpaper.application;

import android.app.Application;
import android.content.Context;

import com.prinero.chromecastwallpaper.util.StorageHelper;

import java.util.ArrayList;

public class WallpaperApplication extends Application {

    private static Context context;

    //Get the context of the application lifecycle
    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        // Runs on every process start, so any unlocked list saved earlier is replaced by an empty
        // one.
        StorageHelper.getInstance().storeUnlockedWallpapers(context,new ArrayList<String>());
    }

    public static Context getAppContext() {
        return context;
    }

}
