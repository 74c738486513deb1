package com.prinero.chromecastwallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.prinero.chromecastwallpaper.services.RetrofitClientInstance;
import com.prinero.chromecastwallpaper.services.WallPaperManager;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import standin.AdminApiServer;

/**
 * Serves the folder named by -Dwallpapers (the test images by default) through the Admin API
 * stand-in, and points the app at it.
 */
public final class TestServer {

    private static AdminApiServer server;

    public static void start() throws IOException {
        if (server == null) {
            serve(0, "YOUR_API_KEY");
            System.setProperty(RetrofitClientInstance.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        }
    }

    /**
     * Stops the server until the runnable has run, then starts it again on the same port.
     */
    public static void down(Runnable whileDown) throws IOException {
        replace(null, whileDown);
    }

    /**
     * Serves under another API key, so that each API call answers 401, until the runnable has run.
     */
    public static void refusing(Runnable whileRefusing) throws IOException {
        replace("OTHER_API_KEY", whileRefusing);
    }

    private static void replace(String apiKey, Runnable meanwhile) throws IOException {
        int port = server.getPort();
        server.stop();
        if (apiKey != null) {
            serve(port, apiKey);
        }
        try {
            meanwhile.run();
        } finally {
            if (apiKey != null) {
                server.stop();
            }
            serve(port, "YOUR_API_KEY");
        }
    }

    private static void serve(int port, String apiKey) throws IOException {
        server = new AdminApiServer(new File(System.getProperty("wallpapers", "src/test/resources/wallpapers")),
                apiKey, "YOUR_API_SECRET", port);
    }

    public static WallPaperManager api() {
        return RetrofitClientInstance.getRetrofitInstance().create(WallPaperManager.class);
    }

    /**
     * Waits until the app's API calls have ended, and runs their callbacks.
     */
    public static void waitForCalls() {
        Dispatcher dispatcher = ((OkHttpClient) RetrofitClientInstance.getRetrofitInstance().callFactory()).dispatcher();
        waitFor(() -> dispatcher.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper, as the device does, until the condition holds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
