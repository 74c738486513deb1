/*
 * Binds a caller-owned list of WallPaper objects to a RecyclerView and reports taps as adapter
 * positions. Each item's secure URL is loaded with Picasso into its image view. The caller turns a
 * reported position back into a wallpaper through getWallpaper. The list is held by reference and
 * getItemCount reads its current size, so the caller appends pages to it and then notifies the
 * adapter itself.
 */
package com.prinero.chromecastwallpaper.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.prinero.chromecastwallpaper.R;
import com.prinero.chromecastwallpaper.model.WallPaper;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * Shows each wallpaper of a list as its image. The list is the caller's, which adds pages to it.
 */
public class WallPaperListAdapter extends RecyclerView.Adapter<WallPaperListAdapter.ViewHolder> {

    public interface WallpaperClickListener {
        void onItemClick(View view, int position);
    }

    private final List<WallPaper> mWallPapers;
    private final Context mContext;
    private WallpaperClickListener mClickListener;

    /**
     * The tag names the list ("Trending", a category's tag, or empty for all); items look the same
     * in each.
     */
    public WallPaperListAdapter(List<WallPaper> wallPapers, String tag, Context context) {
        // Kept by reference, not copied, so items the caller appends show up once the adapter is
        // notified.
        mWallPapers = wallPapers;
        mContext = context;
    }

    public void setClickListener(WallpaperClickListener clickListener) {
        mClickListener = clickListener;
    }

    public WallPaper getWallpaper(int position) {
        // The position is the one passed to the click listener; it indexes the tapped item only if
        // the list has not changed in between.
        return mWallPapers.get(position);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_wallpaper, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Runs on every bind, including for recycled holders. Picasso cancels any earlier request
        // tied to the same ImageView, so a reused cell does not end up showing an older image. The
        // placeholder shows until the download ends. fit() waits until the view has a size, and
        // centerCrop then fills it by cropping the overflow.
        Picasso.with(mContext)
                .load(mWallPapers.get(position).getSecureUrl())
                .placeholder(R.drawable.progress_animation)
                .fit().centerCrop()
                .into(holder.mImageView);
    }

    @Override
    public int getItemCount() {
        return mWallPapers.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView mImageView;

        ViewHolder(View itemView) {
            super(itemView);
            mImageView = itemView.findViewById(R.id.wallpaper_item_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // A tap made before setClickListener is called does nothing.
            if (mClickListener != null) {
                mClickListener.onItemClick(view, getAdapterPosition());
            }
        }
    }
}
