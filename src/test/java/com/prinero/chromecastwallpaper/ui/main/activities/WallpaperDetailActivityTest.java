/*
 * Robolectric tests for WallpaperDetailActivity. Each test opens the screen for a public id and
 * waits until the bitmap has loaded and the image takes clicks. It then taps buttons and checks
 * the effects on WallpaperManager, DownloadManager, started intents, dialogs, toasts, the quota
 * kept by StorageHelper and the use count stored on the server. The RewardedAd reward flag is
 * cleared after every test, so a reward earned in one test cannot carry into the next.
 */
package com.prinero.chromecastwallpaper.ui.main.activities;

import static com.prinero.chromecastwallpaper.TestServer.api;
import static com.prinero.chromecastwallpaper.TestServer.waitFor;
import static com.prinero.chromecastwallpaper.ui.main.config.WallpaperConstants.KEY_WALLPAPER_DETAIL_INTENT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.prinero.chromecastwallpaper.R;
import com.prinero.chromecastwallpaper.TestServer;
import com.prinero.chromecastwallpaper.util.StorageHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperDetailActivityTest {

    /**
     * The Robolectric application, used to build intents and as the context for StorageHelper and
     * system services.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        TestServer.start();
    }

    @After
    public void noReward() {
        // Set to true by the over-quota test; left that way, it would grant a reward in later
        // tests.
        RewardedAd.setRewardEarned(false);
    }

    /**
     * Opens the screen as a tap in a list does, and waits for the image.
     */
    private WallpaperDetailActivity open(Intent intent) {
        WallpaperDetailActivity screen = Robolectric.buildActivity(WallpaperDetailActivity.class, intent).setup().get();
        // Waits for both the loaded bitmap and the image's click listener, since the tests use the
        // bitmap and tap the image.
        waitFor(() -> screen.mBitmap != null && screen.findViewById(R.id.wallpaper_detail_image).hasOnClickListeners());
        return screen;
    }

    private WallpaperDetailActivity open(String publicId) {
        // KEY_WALLPAPER_DETAIL_INTENT carries only the public id, as a tap in a list does.
        return open(new Intent(app, WallpaperDetailActivity.class).putExtra(KEY_WALLPAPER_DETAIL_INTENT, publicId));
    }

    /**
     * The use count that the server holds, or null while it holds none.
     */
    private static String storedCount(String publicId) {
        try {
            // A failed call, a null body, or a record that has no context or custom data yet all
            // yield null, so waitFor keeps polling until the count appears.
            return api().getWallPaperDetail(publicId).execute().body().getContext().getCustom().getCount();
        } catch (Exception e) {
            return null;
        }
    }

    private static void tap(View view) {
        view.performClick();
        // A click may post work to the main looper, such as showing a dialog; idling runs that
        // work before the test checks the results.
        shadowOf(view.getContext().getMainLooper()).idle();
    }

    private static void tap(WallpaperDetailActivity screen, int button) {
        tap(screen.findViewById(button));
    }

    private static String lastDialogMessage() {
        // Reads the message view of whichever dialog was shown last, whether platform or
        // AppCompat.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void viewShowsImageAndTagsAndTogglesFullScreen() {
        // Opened from a category list, so the detail intent is the one a real tap builds.
        CategoryWallpapersActivity category = Robolectric.buildActivity(CategoryWallpapersActivity.class,
                new Intent(app, CategoryWallpapersActivity.class).putExtra("key_category_tag", "blonde")).setup().get();
        RecyclerView grid = category.findViewById(R.id.category_wallpapers);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        WallpaperDetailActivity screen = open(shadowOf(category).getNextStartedActivity());

        // A dialog is showing once the screen opens; the neutral button of such a dialog finishes
        // its screen, as checked at the end of this test.
        AlertDialog noConnection = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(noConnection.isShowing());
        ChipGroup tags = screen.findViewById(R.id.wallpaper_tags);
        List<String> chips = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            chips.add(((Chip) tags.getChildAt(i)).getText().toString());
        }
        // The first blonde image carries the tags classic and blonde, shown as chips in that
        // order.
        assertEquals(Arrays.asList("classic", "blonde"), chips);

        View image = screen.findViewById(R.id.wallpaper_detail_image);
        // The first tap hides the toolbar and the back button and sets FLAG_FULLSCREEN; the second
        // tap shows them again.
        image.performClick();
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.wallpaper_detail_tool).getVisibility());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.back_btn).getVisibility());
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        image.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.wallpaper_detail_tool).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.back_btn).getVisibility());

        screen.findViewById(R.id.back_btn).performClick();
        assertTrue(screen.isFinishing());
        WallpaperDetailActivity second = open("classic-1");
        // The second screen has its own dialog, and its neutral button must finish that screen.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL));
        assertTrue(second.isFinishing());
    }

    @Test
    public void setAsWallpaperSetsTheBitmapAndCountsTheUse() {
        WallpaperDetailActivity screen = open("anime-3");
        tap(screen, R.id.btn_set_as_wallpaper);
        // The positive button of the confirm dialog sets the wallpaper. assertSame requires the
        // very bitmap object the screen holds, not a copy.
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        assertSame(screen.mBitmap, shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        assertEquals("Wallpaper set", ShadowToast.getTextOfLatestToast());
        // One use is recorded locally at once. The server count for anime-3 goes from none to 1
        // asynchronously, hence the polling.
        assertEquals(1, StorageHelper.getInstance().getUsedQuota(app));
        waitFor(() -> "1".equals(storedCount("anime-3")));
    }

    @Test
    public void saveDownloadsTheImageIntoPictures() {
        WallpaperDetailActivity screen = open("anime-4");
        tap(screen, R.id.btn_save);
        String[] permissions = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        // Save first asks for storage permission. Nothing is queued before the answer, and nothing
        // is queued on a denial.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, permissions[0]);
        DownloadManager downloads = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(0, shadowOf(downloads).getRequestCount());
        screen.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(0, shadowOf(downloads).getRequestCount());
        screen.onRequestPermissionsResult(0, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The download comes from the image's secure URL on the local server, under
        // files/<tag>/<id>.png, and is saved under Pictures by its id.
        String secureUrl = "http://127.0.0.1:" + Uri.parse(System.getProperty("cloudinary.api.url")).getPort()
                + "/files/anime/anime-4.png";
        assertEquals(secureUrl, shadowOf(request).getUri().toString());
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Pictures/anime-4.png"));

        // A completion broadcast for another download id, 7, shows nothing; only this download's
        // id, 0 here, shows the toast.
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        shadowOf(screen.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(screen.getMainLooper()).idle();
        assertEquals("Download Completed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheImageUrl() throws Exception {
        WallpaperDetailActivity screen = open("anime-5");
        tap(screen, R.id.btn_share);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The shared stream is the secure URL that the server reports for anime-5, not a local
        // file.
        assertEquals(Uri.parse(api().getWallPaperDetail("anime-5").execute().body().getSecureUrl()),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void withNoDetailTheButtonsDoNothing() throws Exception {
        // Granted beforehand, so Save would go straight to the download if the screen had a detail
        // to save.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With every call refused the detail never loads, so share starts nothing, save queues
        // nothing and confirming set-as-wallpaper shows no toast.
        TestServer.refusing(() -> {
            WallpaperDetailActivity screen = Robolectric.buildActivity(WallpaperDetailActivity.class,
                    new Intent(app, WallpaperDetailActivity.class).putExtra(KEY_WALLPAPER_DETAIL_INTENT, "anime-9")).setup().get();
            TestServer.waitForCalls();
            tap(screen, R.id.btn_share);
            assertNull(shadowOf(screen).getNextStartedActivity());
            tap(screen, R.id.btn_save);
            assertEquals(0, shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
            tap(screen, R.id.btn_set_as_wallpaper);
            tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
            assertNull(ShadowToast.getTextOfLatestToast());
        });
    }

    @Test
    public void overTheQuotaTheRewardedAdUnlocksTheWallpaper() {
        // 11 uses puts the user over the quota, so actions ask for an ad first.
        StorageHelper.getInstance().storeUsedQuota(app, 11);
        WallpaperDetailActivity screen = open("anime-6");
        // On the first pass the ad earns no reward, and the action neither runs nor unlocks
        // anything. The second pass earns the reward and unlocks anime-6, still without sharing.
        for (boolean rewardEarned : new boolean[]{false, true}) {
            RewardedAd.setRewardEarned(rewardEarned);
            tap(screen, R.id.btn_share);
            assertNull(shadowOf(screen).getNextStartedActivity());
            assertTrue(lastDialogMessage().contains("Watch a short Ad"));
            tap(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
        }
        assertTrue(StorageHelper.getInstance().isWallpaperUnlocked(app, "anime-6"));
        tap(screen, R.id.btn_share);
        assertNotNull(shadowOf(screen).getNextStartedActivity());
        // Only the share after unlocking counts: 11 + 1 = 12, since the two passes held back by
        // the ad added nothing.
        assertEquals(12, StorageHelper.getInstance().getUsedQuota(app));
    }

    @Test
    public void overTheQuotaWithNoAdLoadedTheActionRuns() {
        StorageHelper.getInstance().storeUsedQuota(app, 11);
        WallpaperDetailActivity screen = Robolectric.buildActivity(WallpaperDetailActivity.class,
                new Intent(app, WallpaperDetailActivity.class).putExtra(KEY_WALLPAPER_DETAIL_INTENT, "anime-8")).create().get();
        screen.findViewById(R.id.btn_set_as_wallpaper).performClick();
        assertEquals("The image will be set on the home and lock screens.", lastDialogMessage());
    }

    @Test
    public void useCountGoesOnFromTheStoredOne() throws Exception {
        // A stored count of 4 is carried on rather than reset, so one share makes it 5.
        api().updateCount("anime-7", "count=4").execute();
        WallpaperDetailActivity screen = open("anime-7");
        tap(screen, R.id.btn_share);
        waitFor(() -> "5".equals(storedCount("anime-7")));
    }
}
