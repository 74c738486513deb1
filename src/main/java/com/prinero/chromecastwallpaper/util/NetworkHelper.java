package com.prinero.chromecastwallpaper.util;

public class NetworkHelper {
    private static final NetworkHelper ourInstance = new NetworkHelper();

    public static NetworkHelper getInstance() {
        return ourInstance;
    }

    private NetworkHelper() {

    }

    public boolean isInternetAvailable() {
        try {
            // Blocks until ping exits; only exit code 0 counts as online, and any exception
            // returns false.
            Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            return process.waitFor() == 0;
        } catch (Exception ignore) {
        }

        return false;
    }
}
