package com.valdanor.merchant.image_select.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanor.merchant.ImageEditHelper;
import com.valdanor.merchant.image_select.media.MediaItem;

import java.util.List;

/**
 * The strip of selected items under the preview; the item on screen is framed, and a tap scrolls
 * the pager to that item.
 */
public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbHolder> {

    public interface ThumbnailAdapterListener {
        void scrollToItem(MediaItem item);
    }

    private final Context context;
    private final List<MediaItem> items;
    private ThumbnailAdapterListener listener;
    private MediaItem highlighted;

    public ThumbnailAdapter(Context context, List<MediaItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setListener(ThumbnailAdapterListener listener) {
        this.listener = listener;
    }

    public void highlight(MediaItem item) {
        highlighted = item;
        notifyDataSetChanged();
    }

    /** The list is the manager's selection, which already holds the item: only redraws. */
    public void addItem(MediaItem item) {
        notifyDataSetChanged();
    }

    public void removeItem(MediaItem item) {
        notifyDataSetChanged();
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public ThumbHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int size = (int) (56 * parent.getResources().getDisplayMetrics().density);
        ImageView image = new ImageView(parent.getContext());
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(size, size);
        lp.setMargins(size / 8, size / 8, size / 8, size / 8);
        image.setLayoutParams(lp);
        return new ThumbHolder(image);
    }

    @Override
    public void onBindViewHolder(final ThumbHolder holder, int position) {
        final MediaItem item = items.get(position);
        ImageView image = (ImageView) holder.itemView;
        int pad = item.equals(highlighted) ? 4 : 0;
        image.setPadding(pad, pad, pad, pad);
        image.setBackgroundColor(item.equals(highlighted) ? Color.parseColor("#E02E24") : Color.TRANSPARENT);
        ImageEditHelper.getProcessor().loadThumbnail(context, image.getLayoutParams().width, 0, image, item.getUri());
        image.setOnClickListener(v -> {
            if (listener != null) {
                listener.scrollToItem(item);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class ThumbHolder extends RecyclerView.ViewHolder {
        ThumbHolder(ImageView image) {
            super(image);
        }
    }
}
