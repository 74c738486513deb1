/*
 * Shows category names in a RecyclerView and reports taps by adapter position. The caller turns
 * that position into a tag through getSelectedCategory. The names are copied once from the map's
 * key set into a list, so each position keeps the same name for the adapter's life. Their order is
 * whatever the HashMap's iteration gives, not the order in which entries were added.
 */
package com.prinero.chromecastwallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prinero.chromecastwallpaper.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Shows each category by its name; the map gives a name's tags, the first of which is the one
 * its wallpapers carry.
 */
public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    private final Context mContext;
    private final HashMap<String, String[]> mCategories;
    private final List<String> mNames;
    private ItemClickListener mClickListener;

    public CategoryAdapter(Context context, HashMap<String, String[]> categories) {
        mContext = context;
        mCategories = categories;
        // A snapshot of the keys: a name added to the map later gets no row, while
        // getSelectedCategory still reads the live map.
        mNames = new ArrayList<>(categories.keySet());
    }

    public void setClickListener(ItemClickListener clickListener) {
        mClickListener = clickListener;
    }

    public String getSelectedCategory(int position) {
        // For example, a name mapped to {"anime", …} yields "anime". A name that is no longer in
        // the map gives null here and throws NullPointerException; an empty tag array throws
        // ArrayIndexOutOfBoundsException.
        return mCategories.get(mNames.get(position))[0];
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.mName.setText(mNames.get(position));
    }

    @Override
    public int getItemCount() {
        return mNames.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView mName;

        ViewHolder(View itemView) {
            super(itemView);
            mName = itemView.findViewById(R.id.category_name);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Taps made before a listener is set are dropped. While a layout update is pending,
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1), and that value is passed on
            // as it is.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
