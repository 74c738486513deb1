/*
 * Builds the launcher screen from a ViewPager and a TabLayout. The pager's adapter creates one
 * fragment per entry of TAB_TITLES: all wallpapers, then trending, then categories. The tabs are
 * bound to that pager, so their labels come from getPageTitle and tapping a tab switches pages.
 * getItem and getPageTitle both choose by the same position, so the fragment order and the title
 * order must stay in step.
 */
package com.prinero.chromecastwallpaper;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.prinero.chromecastwallpaper.ui.main.fragments.CategoryFragment;
import com.prinero.chromecastwallpaper.ui.main.fragments.TrendingFragment;
import com.prinero.chromecastwallpaper.ui.main.fragments.WallPapersFragment;

/**
 * The launcher: three tabs holding all wallpapers, trending ones and the categories.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Its length sets the page count, and index i gives the label of the page that getItem builds
     * for position i.
     */
    private static final int[] TAB_TITLES = {R.string.tab_text_1, R.string.tab_text_2, R.string.tab_text_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @NonNull
            @Override
            public Fragment getItem(int position) {
                if (position == 0) {
                    return WallPapersFragment.newInstance();
                }
                // Any position other than 0 or 1 gets the category screen; with getCount at 3 that
                // can only be position 2.
                return position == 1 ? TrendingFragment.newInstance() : CategoryFragment.newInstance();
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TAB_TITLES[position]);
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }
        });
        TabLayout tabs = findViewById(R.id.tabs);
        // Builds one tab per page from the adapter's count and titles, and keeps the selected tab
        // and the current page in step.
        tabs.setupWithViewPager(viewPager);
    }
}
