package com.valdanor.merchant.image_select.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.valdanor.merchant.ImageEditHelper;
import com.valdanor.merchant.ImageSelectManager;
import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.config.SelectSession;
import com.valdanor.merchant.image_select.media.Album;
import com.valdanor.merchant.image_select.media.MediaItem;
import com.valdanor.merchant.image_select.util.ToastUtils;
import com.valdanor.merchant.image_select.widget.CheckView;

/**
 * The grid of one album's media over its cursor. A tap on a cell opens the preview through the
 * listener; a tap on the badge selects or unselects the item in ImageSelectManager, or in crop
 * mode hands an item that needs cropping to the listener.
 */
public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MediaHolder> {

    public interface MediaAdapterListener {
        void onMediaItemClick(Album album, MediaItem item, int adapterPosition);

        void onCropItemClick(MediaItem item);
    }

    private final Context context;
    private final SelectSession session;
    private final int cellSize;
    private Cursor cursor;
    private MediaAdapterListener listener;

    public MediaAdapter(Context context, RecyclerView recyclerView, SelectSession session) {
        this.context = context;
        this.session = session;
        int span = session == null ? 4 : session.getSelectConfig().getColumnCount();
        this.cellSize = context.getResources().getDisplayMetrics().widthPixels / Math.max(span, 1);
    }

    public void setListener(MediaAdapterListener listener) {
        this.listener = listener;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    /** Drops the cells' selection marks so they are drawn again from the manager. */
    public void release() {
        notifyDataSetChanged();
    }

    @Override
    public MediaHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameLayout cell = new FrameLayout(parent.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, cellSize));
        ImageView thumbnail = new ImageView(parent.getContext());
        thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
        cell.addView(thumbnail, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CheckView check = new CheckView(parent.getContext(), null);
        int badge = cellSize / 4;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(badge, badge, Gravity.TOP | Gravity.END);
        lp.setMargins(badge / 4, badge / 4, badge / 4, badge / 4);
        cell.addView(check, lp);
        return new MediaHolder(cell, thumbnail, check);
    }

    @Override
    public void onBindViewHolder(final MediaHolder holder, int position) {
        cursor.moveToPosition(position);
        final MediaItem item = MediaItem.fromCursor(cursor);
        ImageEditHelper.getProcessor().loadThumbnail(context, cellSize, 0, holder.thumbnail, item.getUri());
        int index = ImageSelectManager.getInstance().getItemPosition(item);
        if (index > 0) {
            holder.check.setNum(index);
        } else {
            holder.check.clearNum();
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onMediaItemClick(null, item, holder.getAdapterPosition());
            }
        });
        holder.check.setOnClickListener(v -> toggle(item, holder.getAdapterPosition()));
    }

    private void toggle(MediaItem item, int position) {
        ImageSelectManager manager = ImageSelectManager.getInstance();
        if (manager.containsItem(item)) {
            manager.removeItem(item);
        } else if (manager.isFull()) {
            // Without a session, the full selection's size stands for the limit.
            ToastUtils.show(context, String.format(context.getString(ImageEditorResources.Strings.maxCountReached),
                    session == null ? manager.getSelectedItems().size() : session.getSelectConfig().getMaxCount()));
            return;
        } else if (session != null && session.isActive() && item.isAllowedByCrop(session.getCropConfig())) {
            if (listener != null) {
                listener.onCropItemClick(item);
            }
            return;
        } else {
            manager.addItem(item);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    static class MediaHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final CheckView check;

        MediaHolder(FrameLayout cell, ImageView thumbnail, CheckView check) {
            super(cell);
            this.thumbnail = thumbnail;
            this.check = check;
        }
    }
}
