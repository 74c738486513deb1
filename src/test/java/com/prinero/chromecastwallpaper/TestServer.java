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

import standin.AdminApiServer;

/**
 * Serves the folder named by -Dwallpapers (the test images by default) through the Admin API
 * stand-in, and points the app at it.
 */
public final class TestServer {

    private static AdminApiServer server;

    public static void start() throws IOException {
        if (server == null) {
            serve(0);
            System.setProperty(RetrofitClientInstance.BASE_URL_PROPERTY, "http://127.0.0.1:" + server.getPort() + "/");
        }
    }

    /**
     * Stops the server until the runnable has run, then starts it again on the same port.
     */
    public static void down(Runnable whileDown) throws IOException {
        int port = server.getPort();
        server.stop();
        try {
            whileDown.run();
        } finally {
            serve(port);
        }
    }

    private static void serve(int port) throws IOException {
        server = new AdminApiServer(new File(System.getProperty("wallpapers", "src/test/resources/wallpapers")),
                "YOUR_API_KEY", "YOUR_API_SECRET", port);
    }

    public static WallPaperManager api() {
        return RetrofitClientInstance.getRetrofitInstance().create(WallPaperManager.class);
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
