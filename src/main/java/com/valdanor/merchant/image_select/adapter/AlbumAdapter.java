package com.valdanor.merchant.image_select.adapter;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Priority;
import com.valdanor.merchant.ImageEditHelper;
import com.valdanor.merchant.image_select.media.Album;

/**
 * The drop-down album list over the album cursor: cover, name and count per row.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumHolder> {

    public interface AlbumAdapterListener {
        void onAlbumSelected(int position);
    }

    private final Context context;
    private Cursor cursor;
    private AlbumAdapterListener listener;

    public AlbumAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public void setListener(AlbumAdapterListener listener) {
        this.listener = listener;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        notifyDataSetChanged();
    }

    public Cursor getCursor() {
        return cursor;
    }

    @Override
    public AlbumHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        int size = (int) (64 * parent.getResources().getDisplayMetrics().density);
        ImageView cover = new ImageView(parent.getContext());
        cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
        row.addView(cover, new LinearLayout.LayoutParams(size, size));
        TextView name = new TextView(parent.getContext());
        name.setPadding(size / 4, 0, 0, 0);
        row.addView(name);
        return new AlbumHolder(row, cover, name);
    }

    @Override
    public void onBindViewHolder(final AlbumHolder holder, int position) {
        cursor.moveToPosition(position);
        Album album = Album.fromCursor(cursor);
        holder.name.setText(album.getDisplayName(context) + " (" + album.getCount() + ")");
        if (album.getCoverUri() != null) {
            ImageEditHelper.getProcessor().loadImage(context, holder.cover, Uri.parse(album.getCoverUri()), Priority.NORMAL);
        }
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAlbumSelected(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
    }

    static class AlbumHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView name;

        AlbumHolder(LinearLayout row, ImageView cover, TextView name) {
            super(row);
            this.cover = cover;
            this.name = name;
        }
    }
}
