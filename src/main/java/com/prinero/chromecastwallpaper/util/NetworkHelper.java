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
            // returns false. The process and its streams are released either way.
            Process process = Runtime.getRuntime().exec("ping -c 1 google.com");
            try {
                return process.waitFor() == 0;
            } finally {
                process.destroy();
            }
        } catch (Exception ignore) {
        }

        return false;
    }
}
