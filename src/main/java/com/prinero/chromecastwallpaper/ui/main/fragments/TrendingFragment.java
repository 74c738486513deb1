/*
 * Lists trending wallpapers in a single column, fetched a page at a time through Retrofit, and
 * opens WallpaperDetailActivity when one is tapped. The first request starts in onCreate, and
 * later ones start from a scroll listener once the last item is visible. Each response appends to
 * mWallPapers, the same list the adapter was built on, stores the returned cursor for the next
 * request and refreshes the adapter. mIsLoading and mNextCursor are the shared state that decide
 * whether another page may be requested.
 */
package com.prinero.chromecastwallpaper.ui.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

public class TrendingFragment extends Fragment implements WallPaperListAdapter.WallpaperClickListener {

    private RecyclerView mRecyclerView;
    /**
     * Shared with the adapter. Responses only append to it, so the adapter keeps seeing the same
     * instance.
     */
    private List<WallPaper> mWallPapers;
    private GridLayoutManager mLayoutManager;
    /**
     * Empty for the first page, then whatever the last response returned. Once it is null, the
     * scroll listener requests no more pages.
     */
    private String mNextCursor;
    private WallPaperListAdapter mWallPaperListAdapter;
    /**
     * Set by the scroll listener before a request and cleared on every callback path, so scrolling
     * during a pending request starts no second one.
     */
    private boolean mIsLoading = false;


    public TrendingFragment() {
        // Required empty public constructor
    }

    public static TrendingFragment newInstance() {
        TrendingFragment fragment = new TrendingFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mNextCursor = "";
        mWallPapers = new ArrayList<>();
        loadTrendingWallPapers();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A span count of 1 makes the grid a single column.
        mLayoutManager = new GridLayoutManager(getContext(),1);
        mRecyclerView = getActivity().findViewById(R.id.trending_wallpapers);
        mWallPaperListAdapter = new WallPaperListAdapter(mWallPapers, "Trending", getContext());
        mWallPaperListAdapter.setClickListener(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mWallPaperListAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // With 20 items and last visible position 19, 20 <= 19 + 1 holds and the next page
                // loads.
                int totalItemCount = mLayoutManager.getItemCount();
                int lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (mLayoutManager != null) {
                    if (!mIsLoading) {
                        // Load the next page, if there is one, once the last item is visible while
                        // scrolling down
                        if (dy > 0 && totalItemCount <= (lastVisibleItem + 1) && mNextCursor != null) {
                            // Set before the call so that further scroll events while the request
                            // is pending fail the check above.
                            mIsLoading = true;
                            loadTrendingWallPapers();
                        }
                    }
                }
            }
        });
    }


    private void loadTrendingWallPapers() {
        WallPaperManager service =
                RetrofitClientInstance.getRetrofitInstance().create(WallPaperManager.class);
        // enqueue returns at once, so the list, cursor and flag change only when a callback runs.
        Call<WallPaperList> call = service.getTrendingWallList(mNextCursor);
        call.enqueue(new Callback<WallPaperList>() {
            @Override
            public void onResponse(Call<WallPaperList> call, Response<WallPaperList> response) {
                // A missing body, as with an error status, adds nothing and leaves the cursor as
                // it was. Clearing the flag lets the next scroll to the end try the same page
                // again.
                if (response.body() == null) {
                    mIsLoading = false;
                    return;
                }
                mWallPapers.addAll(response.body().getWallPapers());
                // Replacing the cursor after the append moves paging forward, and a null value
                // here ends it.
                mNextCursor = response.body().getNextCursor();
                if(mIsLoading) {
                    mIsLoading = false;
                }
                // Rebinds the whole list, since the items were appended to the shared list outside
                // the adapter.
                mWallPaperListAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(Call<WallPaperList> call, Throwable t) {
                // The cursor is kept, so the next scroll to the end requests the same page again.
                // Once the fragment is detached there is no activity to show the toast in.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Failed to call API", Toast.LENGTH_LONG).show();
                }
                if(mIsLoading) {
                    mIsLoading = false;
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_trending, container, false);
    }

    @Override
    public void onItemClick(View view, int position) {
        WallPaper wallpaper = mWallPaperListAdapter.getWallpaper(position);
        Intent intent = new Intent(getActivity(), WallpaperDetailActivity.class);
        // Only the public ID travels in the intent, under the shared key from WallpaperConstants.
        intent.putExtra(KEY_WALLPAPER_DETAIL_INTENT, wallpaper.getPublicID());
        startActivity(intent);
    }


}
