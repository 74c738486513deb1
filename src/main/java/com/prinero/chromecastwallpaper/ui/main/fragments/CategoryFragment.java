/*
 * Shows a fixed set of categories in a three-column grid and opens CategoryWallpapersActivity for
 * the one tapped. The category map is filled in onCreate and handed to CategoryAdapter once the
 * view is ready. The adapter turns a tapped position back into a category, which goes to the next
 * screen as an intent extra keyed by the category_tag string resource.
 */
package com.prinero.chromecastwallpaper.ui.main.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prinero.chromecastwallpaper.R;
import com.prinero.chromecastwallpaper.adapter.CategoryAdapter;
import com.prinero.chromecastwallpaper.ui.main.activities.CategoryWallpapersActivity;

import java.util.HashMap;

public class CategoryFragment extends Fragment implements CategoryAdapter.ItemClickListener {

    private RecyclerView mRecyclerView;
    private CategoryAdapter mCategoryNameAdapter;
    private GridLayoutManager mLayoutManager;
    /**
     * Maps each display name to an array of values. A HashMap keeps no insertion order, so any
     * order taken from iterating it need not match the put calls below.
     */
    private HashMap<String, String[]> mCategories = new HashMap<>();


    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Filled in onCreate, which runs before onViewCreated, so the map is complete by the time
        // the adapter is built from it.
        mCategories.put("Classic", new String[]{"classic"});
        mCategories.put("Cosplay", new String[]{"cosplay"});
        mCategories.put("Realistic", new String[]{"realistic"});
        mCategories.put("Blonde", new String[]{"blonde"});
        mCategories.put("Anime", new String[]{"anime"});
        mCategories.put("Asian", new String[]{"asian"});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mLayoutManager = new GridLayoutManager(getContext(),3);
        mRecyclerView = getActivity().findViewById(R.id.category_item);
        mCategoryNameAdapter = new CategoryAdapter(getContext(), mCategories);
        mCategoryNameAdapter.setClickListener(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mCategoryNameAdapter);
    }


    @Override
    public void onItemClick(View view, int position) {
        String selectedCategory = mCategoryNameAdapter.getSelectedCategory(position);
        Intent intent = new Intent(getActivity(), CategoryWallpapersActivity.class);
        // The receiving activity has to read the extra with the same category_tag string resource
        // to find the chosen category.
        intent.putExtra(getString(R.string.category_tag), selectedCategory);
        startActivity(intent);
    }
}
