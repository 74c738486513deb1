/*
 * Shows the wallpapers for one tag in a two-column grid, loads further pages from the REST API as
 * the user scrolls, and opens a detail screen on tap. onCreate reads the tag from the intent, and
 * setup then builds the grid, starts the first load and installs the scroll listener. Each page
 * arrives through an async callback. The callback appends to the list the adapter was built with,
 * advances mNextCursor and clears mIsLoading, which keeps scroll-triggered loads from overlapping.
 * A banner ad is requested; when ads are off, the banner is hidden and the grid fills the screen.
 */
package com.prinero.chromecastwallpaper.ui.main.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinero.chromecastwallpaper.R;
import com.prinero.chromecastwallpaper.adapter.WallPaperListAdapter;
import com.prinero.chromecastwallpaper.model.WallPaper;
import com.prinero.chromecastwallpaper.services.RetrofitClientInstance;
import com.prinero.chromecastwallpaper.services.WallPaperList;
import com.prinero.chromecastwallpaper.services.WallPaperManager;
import com.prinero.chromecastwallpaper.ui.main.config.WallpaperConstants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements the adapter's click interface, so that taps on grid items reach onItemClick.
 */
public class CategoryWallpapersActivity extends AppCompatActivity implements WallPaperListAdapter.WallpaperClickListener {

    /**
     * Sent unchanged to the API and the adapter; the "tags:" prefix is stripped only for the
     * title.
     */
    private String mTag;
    /**
     * Empty for the first page, then replaced by each response's next_cursor, which is null
     * after the last page.
     */
    private String mNextCursor;
    /**
     * The list handed to the adapter in setup; each loaded page is appended here.
     */
    private List<WallPaper> mWallPapers;
    private GridLayoutManager mLayoutManager;
    private ProgressBar mProgressbar;
    private RecyclerView mRecyclerView;
    private WallPaperListAdapter mWallPaperListAdapter;

    /**
     * Set before a scroll-triggered load and cleared on response or failure, so further scrolling
     * cannot start a second request for the same cursor.
     */
    private boolean mIsLoading = false;

    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_wallpapers);
        //Get tag
        Intent intent = getIntent();

        if(intent!=null && intent.hasExtra(getString(R.string.category_tag))){
            mTag = intent.getStringExtra(getString(R.string.category_tag));
        }

        //Initialize the cursor and wallpapers
        mNextCursor = "";
        // Must exist before setup, because the adapter is built around this instance.
        mWallPapers = new ArrayList<WallPaper>();

        // Looked up before setup, because the first load in setup shows this progress bar.
        mProgressbar = findViewById(R.id.progressbar_cyclic);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before the ad block below, which changes the layout of the RecyclerView that
        // setup looks up.
        setup();

        // For example "tags:sea" becomes "sea" and then the title "Sea", with the first letter
        // upper case and the rest lower case.
        String title = mTag.replace("tags:", "");
        setTitle(title.substring(0, 1).toUpperCase() + title.substring(1).toLowerCase());

        // The completion listener does nothing, and the banner request below is made without
        // waiting for it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        mAdView = findViewById(R.id.adBannerView);
        // The banner is requested even when ads are off; the check below only hides it.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // With ads off, the banner is hidden and the grid gets match-parent layout params with no
        // margins or padding, so it fills the parent.
        if(!WallpaperConstants.isAdsOn){

            mAdView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0,0,0,0);
            mRecyclerView.setLayoutParams(params);
            mRecyclerView.setPadding(0, 0, 0, 0);

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate closes this screen.
        if (item.getItemId() == android.R.id.home)  {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setup(){

        // set a GridLayoutManager with default vertical orientation and 2 number of columns
        mLayoutManager = new GridLayoutManager(this, 2);
        mRecyclerView = findViewById(R.id.category_wallpapers);
        // set WallPaperListAdapter as the adapter for RecyclerView.
        mWallPaperListAdapter = new WallPaperListAdapter(mWallPapers, mTag, this);
        // Taps on grid items go to this activity's onItemClick.
        mWallPaperListAdapter.setClickListener(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWallPaperListAdapter);

        // Requests the first page with the empty cursor; the scroll listener added next fetches
        // the later pages.
        loadWallpaperByTag(mTag);

        RecyclerView.OnScrollListener recyclerViewOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();

                // Loads only when scrolling down, with no load pending, the last item visible and a
                // page left. For example, 20 items with last visible position 19 triggers a load.
                if(mLayoutManager != null && !mIsLoading && dy > 0 && totalItemCount <= (lastVisibleItem + 1) && mNextCursor != null){
                    // Set before the request, so that scroll events during the network call do not
                    // start another load.
                    mIsLoading = true;
                    //Load more wallpapers
                    loadWallpaperByTag(mTag);
                }

            }
        };
        mRecyclerView.addOnScrollListener(recyclerViewOnScrollListener);

    }

    /**
     * Shows the progress bar and asks for one page of the tag, starting at mNextCursor; the
     * callback then updates the list, the cursor and the loading flag.
     */
    private void loadWallpaperByTag(String tag) {
        // show the progress bar
        mProgressbar.setVisibility(View.VISIBLE);

        //Create an instance of the Wallpaper Manager
        WallPaperManager wallPaperManager = RetrofitClientInstance.getRetrofitInstance().create(WallPaperManager.class);

        // The first call sends the empty cursor; later calls send the cursor from the last
        // response.
        Call<WallPaperList> call = wallPaperManager.getAllWallListByTag(tag, mNextCursor);
        call.enqueue(new Callback<WallPaperList>() {

            @Override
            public void onResponse(Call<WallPaperList> call, Response<WallPaperList> response) {

                // A response without a body (an HTTP error) keeps the list and the cursor.
                if (response.body() == null) {
                    mIsLoading = false;
                    mProgressbar.setVisibility(View.GONE);
                    return;
                }
                // Each page is shuffled before it is appended, so items are in random order within
                // a page but pages keep their arrival order.
                mWallPapers.addAll(response.body().getWallPapers(true));
                // A null cursor marks the last page and stops further scroll loads.
                mNextCursor = response.body().getNextCursor();

                if(mIsLoading){
                    mIsLoading = false;
                }
                mProgressbar.setVisibility(View.GONE);
                // Redraws the grid so that the appended items appear.
                mWallPaperListAdapter.notifyDataSetChanged();


            }

            @Override
            public void onFailure(Call<WallPaperList> call, Throwable t) {
                // The cursor is left unchanged, so the next scroll that meets the load condition
                // asks for the same page again.
                Toast.makeText(CategoryWallpapersActivity.this, "Failed to call API", Toast.LENGTH_LONG).show();

                if(mIsLoading){
                    mIsLoading = false;
                }
                mProgressbar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // Takes the adapter's item at the tapped position and passes only its public id to the
        // detail screen, under KEY_WALLPAPER_DETAIL_INTENT.
        WallPaper wallpaper= mWallPaperListAdapter.getWallpaper(position);
        Intent intent = new Intent(CategoryWallpapersActivity.this, WallpaperDetailActivity.class);
        intent.putExtra(WallpaperConstants.KEY_WALLPAPER_DETAIL_INTENT, wallpaper.getPublicID());
        startActivity(intent);

    }
}
