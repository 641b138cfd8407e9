/*
 * Shows a list of image arguments as square thumbnails in a RecyclerView and reports taps by their
 * index. onCreateViewHolder builds a plain ImageView sized from the thumbnail dimension.
 * onBindViewHolder hands that view, with the item's picture name and url, to ImageLoader. Each
 * holder listens for its own clicks. The caller's list is kept by reference, so any change to it
 * must be followed by the adapter's notify calls.
 */
package com.velbevik.view.adapter.photo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.ImageFragment;
import com.velbevik.view.selection.callback.IndexCallback;
import com.runawaytrips.guides.alicante.R;

import java.util.ArrayList;

/**
 * A row of photo thumbnails: each item shows its picture (from the cache, else from its url), and
 * a tap reports the item's index.
 */
public final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoHolder> {
    public final ArrayList<ImageFragment.ImageArgs> items;
    private final IndexCallback callback;

    public PhotoAdapter(ArrayList<ImageFragment.ImageArgs> items, IndexCallback callback) {
        this.items = items;
        this.callback = callback;
    }

    @Override
    public PhotoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        int size = parent.getResources().getDimensionPixelSize(R.dimen.photo_thumbnail_size);
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        // CENTER_CROP fills the whole square and cuts off the overflow, so pictures of any aspect
        // ratio give equal tiles.
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return new PhotoHolder(imageView);
    }

    @Override
    public void onBindViewHolder(PhotoHolder holder, int position) {
        ImageFragment.ImageArgs item = items.get(position);
        ImageLoader.loadFromCacheDir(item.pictureName, item.pictureUrl, (ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can exist before its photos do, and
        // onBindViewHolder is then never called.
        return items == null ? 0 : items.size();
    }

    final class PhotoHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        PhotoHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read when the tap happens, not when the row was bound. It is
            // NO_POSITION while the item is being removed or the data has changed before the next
            // layout, and such taps are dropped.
            int position = getAdapterPosition();
            if (callback != null && position != RecyclerView.NO_POSITION) {
                callback.onIndexSelected(position);
            }
        }
    }
}
