/*
 * Lists all wallpapers in a two-column grid, fetched a page at a time through Retrofit, and opens
 * WallpaperDetailActivity for a tapped item. A shimmer placeholder and a progress bar show while
 * loading. onViewCreated looks up the views, wires the adapter to mWallPapers and starts the first
 * load, and a scroll listener starts each later one when the last item is visible. Every callback
 * path clears mIsLoading and hides both loading indicators. A successful response also appends its
 * page, stores the next cursor and refreshes the adapter.
 */
package com.prinero.chromecastwallpaper.ui.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.prinero.chromecastwallpaper.R;
import com.prinero.chromecastwallpaper.adapter.WallPaperListAdapter;
import com.prinero.chromecastwallpaper.model.WallPaper;
import com.prinero.chromecastwallpaper.services.RetrofitClientInstance;
import com.prinero.chromecastwallpaper.services.WallPaperList;
import com.prinero.chromecastwallpaper.services.WallPaperManager;
import com.prinero.chromecastwallpaper.ui.main.activities.WallpaperDetailActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static com.prinero.chromecastwallpaper.ui.main.config.WallpaperConstants.KEY_WALLPAPER_DETAIL_INTENT;

public class WallPapersFragment extends Fragment implements WallPaperListAdapter.WallpaperClickListener {

    private RecyclerView mRecyclerView;
    /**
     * Shared with the adapter, which is built on this instance; pages are only appended to it.
     */
    private List<WallPaper> mWallPapers;
    private GridLayoutManager mLayoutManager;
    /**
     * Empty for the first page, then set from each response. Null stops the scroll listener from
     * loading more.
     */
    private String mNextCursor;
    private WallPaperListAdapter mWallPaperListAdapter;
    /**
     * Started once before the first load and stopped in every callback.
     */
    private ShimmerFrameLayout mShimmerLayout;
    private ProgressBar mProgressBar;

    /**
     * True while a scroll-triggered request is pending, so further scrolls do not start another.
     */
    private boolean mIsLoading = false;


    public WallPapersFragment() {
        // Required empty public constructor
    }

    public static WallPapersFragment newInstance() {
        WallPapersFragment fragment = new WallPapersFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNextCursor = "";
        mWallPapers = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_all_wall_papers, container,false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // All three views must be found before the first loadWallPapers call, because it and its
        // callbacks use mProgressBar and mShimmerLayout.
        mProgressBar = getActivity().findViewById(R.id.progressbar_cyclic);
        // Two spans put two items per row, while paging still counts single items, not rows.
        mLayoutManager = new GridLayoutManager(getContext(),2);
        mRecyclerView = getActivity().findViewById(R.id.wallpapers);
        mShimmerLayout = getActivity().findViewById(R.id.shimmerLayout);
        mWallPaperListAdapter = new WallPaperListAdapter(mWallPapers, "", getContext());
        mWallPaperListAdapter.setClickListener(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWallPaperListAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With 40 items and last visible position 39, the condition holds and the next
                // page loads.
                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (mLayoutManager != null) {
                    if (!mIsLoading) {
                        // Load the next page, if there is one, once the last item is visible while
                        // scrolling down
                        if (dy > 0 && totalItemCount <= (lastVisibleItem + 1) && mNextCursor != null) {
                            // Set before the call so that scroll events during the pending request
                            // fail the check above.
                            mIsLoading = true;
                            loadWallPapers();
                        }
                    }
                }
            }
        });
        mShimmerLayout.startShimmer();
        // The first load starts here rather than in onCreate, once the progress bar and shimmer it
        // touches exist. It leaves mIsLoading false.
        loadWallPapers();

    }

    private void loadWallPapers() {
        // Shown for every page request, including scroll-triggered ones, and hidden again in each
        // callback.
        mProgressBar.setVisibility(View.VISIBLE);
        WallPaperManager service =
                RetrofitClientInstance.getRetrofitInstance().create(WallPaperManager.class);
        Call<WallPaperList> call = service.getAllWallList(mNextCursor);
        call.enqueue(new Callback<WallPaperList>() {
            @Override
            public void onResponse(Call<WallPaperList> call, Response<WallPaperList> response) {
                // A missing body adds nothing and keeps the cursor, so the next scroll to the end
                // asks for the same page. The indicators still have to be stopped here because of
                // the early return.
                if (response.body() == null) {
                    mIsLoading = false;
                    mShimmerLayout.stopShimmer();
                    mProgressBar.setVisibility(View.INVISIBLE);
                    return;
                }
                // Appends the page to the shared list, then the new cursor decides whether a later
                // scroll may load another page.
                mWallPapers.addAll(response.body().getWallPapers(true));
                mNextCursor = response.body().getNextCursor();
                if(mIsLoading) {
                    mIsLoading = false;
                }
                mWallPaperListAdapter.notifyDataSetChanged();
                mShimmerLayout.stopShimmer();
                mProgressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure(Call<WallPaperList> call, Throwable t) {
                // Once the fragment is detached there is no activity to show the toast in.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed to call API", Toast.LENGTH_LONG).show();
                }
                if(mIsLoading) {
                    mIsLoading = false;
                }
                // The cursor is untouched on failure, so the next scroll to the end requests the
                // same page again.
                mShimmerLayout.stopShimmer();
                mProgressBar.setVisibility(View.INVISIBLE);
            }
        });
    }


    @Override
    public void onItemClick(View view, int position) {
        WallPaper wallpaper = mWallPaperListAdapter.getWallpaper(position);
        Intent intent = new Intent(getActivity(), WallpaperDetailActivity.class);
        // Only the public ID of the tapped wallpaper is sent, under the shared key from
        // WallpaperConstants.
        intent.putExtra(KEY_WALLPAPER_DETAIL_INTENT, wallpaper.getPublicID());
        startActivity(intent);
    }

}
