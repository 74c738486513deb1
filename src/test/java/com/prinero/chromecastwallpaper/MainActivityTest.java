/*
 * Robolectric tests that drive MainActivity and CategoryWallpapersActivity against the local Admin
 * API server that TestServer starts before each test. Each test launches an activity, then uses
 * waitFor to run the main looper until the asynchronous API callbacks have updated the views. It
 * then checks lists, tabs, toasts or started intents. The helpers read public ids out of a list's
 * adapter, scroll a list until paging ends, and open the category tab and tap one name. The
 * expected numbers come from the served test images: 10 per page, 14 images in all, 12 tagged
 * anime and six categories.
 */
package com.prinero.chromecastwallpaper;

import static com.prinero.chromecastwallpaper.TestServer.api;
import static com.prinero.chromecastwallpaper.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.material.tabs.TabLayout;
import com.prinero.chromecastwallpaper.adapter.WallPaperListAdapter;
import com.prinero.chromecastwallpaper.model.WallPaper;
import com.prinero.chromecastwallpaper.services.RetrofitClientInstance;
import com.prinero.chromecastwallpaper.services.WallPaperList;
import com.prinero.chromecastwallpaper.ui.main.activities.CategoryWallpapersActivity;
import com.prinero.chromecastwallpaper.ui.main.fragments.CategoryFragment;
import com.prinero.chromecastwallpaper.ui.main.fragments.TrendingFragment;
import com.prinero.chromecastwallpaper.ui.main.fragments.WallPapersFragment;
import com.prinero.chromecastwallpaper.util.StorageHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void startServer() throws Exception {
        // The server and the base URL are set up only once per JVM, so this is cheap on each later
        // test. It must run before the first Retrofit instance is built, because that is when the
        // base URL property is read.
        TestServer.start();
    }

    private static MainActivity launch() {
        // setup() takes the activity through create, start and resume until it is visible, so its
        // fragments attach and their first API calls go out.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static List<String> ids(RecyclerView list) {
        List<String> ids = new ArrayList<>();
        // The cast holds for the wallpaper grids and the trending list; passing the category grid
        // would throw ClassCastException.
        WallPaperListAdapter adapter = (WallPaperListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.add(adapter.getWallpaper(i).getPublicID());
        }
        return ids;
    }

    /**
     * Scrolls the list to its end until no page is left, and once more, which loads nothing.
     */
    private static void scrollToEnd(RecyclerView list, int expected) {
        // Each pass scrolls far past the end, which should start loading the next page. waitFor
        // idles the looper between passes so the response can arrive.
        waitFor(() -> {
            list.scrollBy(0, 100000);
            return list.getAdapter().getItemCount() == expected;
        });
        // One more scroll after the last page has arrived: it must start no load, so the paging
        // spinner must not be visible.
        list.scrollBy(0, 100000);
        assertNotEquals(View.VISIBLE, list.getRootView().findViewById(R.id.progressbar_cyclic).getVisibility());
    }

    private static Intent tapCategory(MainActivity main, String name) {
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        // Page 2 is not built while page 0 is current, so it is selected first and its grid is
        // then looked up.
        RecyclerView grid = main.findViewById(R.id.category_item);
        // All six category cells must be laid out before one can be clicked. Each child is cast to
        // TextView, so the item layout's root must be the name view.
        waitFor(() -> grid.getChildCount() == 6);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        Set<String> names = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView item = (TextView) grid.getChildAt(i);
            names.add(item.getText().toString());
            // Every name is collected but only the matching cell is clicked. Robolectric records
            // the activity that the click starts instead of launching it.
            if (item.getText().toString().equals(name)) {
                item.performClick();
            }
        }
        assertEquals(new HashSet<>(Arrays.asList("Classic", "Cosplay", "Realistic", "Blonde", "Anime", "Asian")), names);
        // Returns null if no cell matched the name.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void startOpensOnThreeTabsAndClearsUnlocks() {
        Application app = RuntimeEnvironment.getApplication();
        // Stores an unlock, then reruns Application.onCreate, which is expected to clear it before
        // any screen opens.
        StorageHelper.getInstance().storeUnlockWallpaper(app, "anime-1");
        app.onCreate();
        assertEquals(0, StorageHelper.getInstance().getUnlockedWallpapers(app).length);

        MainActivity main = launch();
        TabLayout tabs = main.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Trending", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(2).select();
        // Fragments 0 and 1 are added at setup and fragment 2 only after its tab is selected, so
        // the list follows the pager's order.
        waitFor(() -> main.getSupportFragmentManager().getFragments().size() == 3);
        List<Class<?>> screens = new ArrayList<>();
        main.getSupportFragmentManager().getFragments().forEach(fragment -> screens.add(fragment.getClass()));
        assertEquals(Arrays.asList(WallPapersFragment.class, TrendingFragment.class, CategoryFragment.class), screens);
    }

    @Test
    public void allWallpapersFillTheGridPageByPage() {
        MainActivity main = launch();
        RecyclerView grid = main.findViewById(R.id.wallpapers);
        ShimmerFrameLayout shimmer = main.findViewById(R.id.shimmerLayout);
        // The first page holds 10 items. By then the shimmer must have stopped and the paging
        // spinner must be INVISIBLE rather than GONE.
        waitFor(() -> grid.getAdapter().getItemCount() == 10);
        assertFalse(shimmer.isShimmerStarted());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.progressbar_cyclic).getVisibility());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // 14 = 10 from the first page + 4 from the second. The set of ids has 14 entries too, so
        // no page was appended twice.
        scrollToEnd(grid, 14);
        assertEquals(14, new HashSet<>(ids(grid)).size());
    }

    @Test
    public void allWallpapersSayWhenTheServerIsDown() throws Exception {
        // While the server is stopped, the first page call fails with a connection error and the
        // fragment shows this toast.
        TestServer.down(() -> {
            launch();
            waitFor(() -> "Failed to call API".equals(ShadowToast.getTextOfLatestToast()));
        });
    }

    @Test
    public void callsThatFailAfterTheAppClosedShowNothing() throws Exception {
        // The port the app's server listens on, taken from the base URL that TestServer.start set.
        int port = Uri.parse(System.getProperty(RetrofitClientInstance.BASE_URL_PROPERTY)).getPort();
        TestServer.down(() -> {
            // A bare socket on that port queues connections without ever answering, so the calls
            // stay pending while the activity is created and destroyed. Closing the socket at the
            // end of the block then fails them.
            try (ServerSocket silent = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // Runs the failure callbacks of those calls; since the activity is already gone, none
            // of them may show a toast.
            TestServer.waitForCalls();
            assertEquals(0, ShadowToast.shownToastCount());
        });
    }

    @Test
    public void trendingListsTheCountedImages() throws Exception {
        // Gives classic-1 a use count through the same API the app uses; trending must list it and
        // leave out classic-2, which has no count.
        api().updateCount("classic-1", "count=3").execute();
        MainActivity main = launch();
        RecyclerView list = main.findViewById(R.id.trending_wallpapers);
        waitFor(() -> ids(list).contains("classic-1"));
        // Trending is a single-column list, unlike the two-column grid of all wallpapers.
        assertEquals(1, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
        assertFalse(ids(list).contains("classic-2"));
    }

    @Test
    public void categoryTapOpensItsWallpapers() {
        Intent intent = tapCategory(launch(), "Anime");
        assertEquals(CategoryWallpapersActivity.class.getName(), intent.getComponent().getClassName());
        // The extra carries the category's first tag, "anime", not its display name.
        assertEquals("anime", intent.getStringExtra("key_category_tag"));
    }

    @Test
    public void categoryScreenPagesThroughItsTag() {
        // The intent recorded by the tap is replayed here to build the category screen itself.
        CategoryWallpapersActivity screen = Robolectric.buildActivity(CategoryWallpapersActivity.class,
                tapCategory(launch(), "Anime")).setup().get();
        // The title shows the name "Anime", while the extra holds the tag "anime".
        assertEquals("Anime", screen.getTitle().toString());
        assertTrue(screen.findViewById(R.id.adBannerView) instanceof AdView);
        RecyclerView grid = screen.findViewById(R.id.category_wallpapers);
        waitFor(() -> grid.getAdapter().getItemCount() == 10);
        // 12 = 10 + 2, and every id must carry the anime prefix.
        scrollToEnd(grid, 12);
        assertEquals(12, new HashSet<>(ids(grid)).size());
        assertTrue(ids(grid).stream().allMatch(id -> id.startsWith("anime-")));

        // The home (up) button in the action bar must finish the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void categoryScreenOutlivesARefusedCall() throws Exception {
        // Each call is refused with 401 rather than failing to connect. The screen must hide its
        // spinner (GONE) and show an empty list without crashing.
        TestServer.refusing(() -> {
            CategoryWallpapersActivity screen = Robolectric.buildActivity(CategoryWallpapersActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), CategoryWallpapersActivity.class)
                            .putExtra("key_category_tag", "anime")).setup().get();
            TestServer.waitForCalls();
            assertEquals(View.GONE, screen.findViewById(R.id.progressbar_cyclic).getVisibility());
            assertEquals(0, ((RecyclerView) screen.findViewById(R.id.category_wallpapers)).getAdapter().getItemCount());
        });
    }

    @Test
    public void searchAnswersTheTagPageByPage() throws Exception {
        HashMap<String, Object> filters = new HashMap<>();
        filters.put("expression", "tags:anime");
        // Five per page over 12 anime images gives pages of 5, 5 and 2, hence the 3 pages checked
        // below.
        filters.put("max_results", 5);
        Set<String> found = new HashSet<>();
        int pages = 0;
        do {
            WallPaperList page = api().getAllWallListSearch(filters).execute().body();
            for (WallPaper wallPaper : page.getWallPapers()) {
                assertTrue(wallPaper.getPublicID().startsWith("anime-"));
                found.add(wallPaper.getPublicID());
            }
            // The last page's cursor is null, and storing it ends the loop.
            filters.put("next_cursor", page.getNextCursor());
            pages++;
        } while (filters.get("next_cursor") != null);
        assertEquals(12, found.size());
        assertEquals(3, pages);
    }
}
