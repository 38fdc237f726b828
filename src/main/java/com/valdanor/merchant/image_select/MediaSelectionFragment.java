/*
 * Shows one album's media as a grid for picking. newInstance stores the album, column count and
 * session as arguments. Once the host activity exists, setupContent builds a MediaAdapter, lays
 * out the grid and starts a MediaLoader, whose cursor onMediaLoaded gives to the adapter. Item and
 * crop clicks from the adapter go on to the host activity when it implements the listener
 * interface, and the loader is released with the view.
 */
package com.valdanor.merchant.image_select;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.adapter.MediaAdapter;
import com.valdanor.merchant.image_select.config.SelectSession;
import com.valdanor.merchant.image_select.loader.MediaLoader;
import com.valdanor.merchant.image_select.loader.MediaLoaderCallbacks;
import com.valdanor.merchant.image_select.media.Album;
import com.valdanor.merchant.image_select.media.MediaItem;
import com.valdanor.merchant.image_select.widget.GridSpacingDecoration;

public class MediaSelectionFragment extends Fragment implements MediaAdapter.MediaAdapterListener,
        MediaLoaderCallbacks {

    /**
     * Set in onCreateView; setupContent runs later, in onActivityCreated, and relies on it being
     * set.
     */
    private RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(ImageEditorResources.Layouts.mediaFragment, viewGroup, false);
        recyclerView = view.findViewById(ImageEditorResources.ImageEditorIds.recyclerView);
        return view;
    }

    /**
     * The host activity, captured in onAttach only when it implements the listener; otherwise
     * clicks go nowhere.
     */
    private MediaAdapter.MediaAdapterListener listener;
    private MediaAdapter adapter;
    private Album album;
    private final MediaLoader loader = new MediaLoader();

    /**
     * Values travel as fragment arguments, which the platform restores when it recreates the
     * fragment.
     */
    public static MediaSelectionFragment newInstance(Album album, int spanCount, SelectSession selectConfig) {
        MediaSelectionFragment fragment = new MediaSelectionFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_ALBUM", album);
        args.putInt("SPAN_COUNT", spanCount);
        args.putSerializable("SELECTION_CONFIG", selectConfig);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MediaAdapter.MediaAdapterListener) {
            listener = (MediaAdapter.MediaAdapterListener) context;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupContent();
    }

    private void setupContent() {
        // Without arguments or a host activity, nothing is set up and adapter stays null.
        if (getArguments() == null || getActivity() == null) {
            return;
        }
        album = getArguments().getParcelable("EXTRA_ALBUM");
        int spanCount = getArguments().getInt("SPAN_COUNT");
        SelectSession selectConfig =
                (SelectSession) getArguments().getSerializable("SELECTION_CONFIG");
        adapter = new MediaAdapter(getContext(), recyclerView, selectConfig);
        adapter.setListener(this);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), spanCount));
        int spacing = getResources()
                .getDimensionPixelSize(ImageEditorResources.Dimens.gridSpacing);
        recyclerView.addItemDecoration(new GridSpacingDecoration(spanCount, spacing, false));
        recyclerView.setAdapter(adapter);
        // init has to come before loadAlbum; the cursor then arrives in onMediaLoaded.
        loader.init(getActivity(), this);
        loader.loadAlbum(album);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the loader together with the view that its adapter fills.
        loader.destroy();
    }

    @Override
    public void onMediaLoaded(Cursor cursor) {
        adapter.setCursor(cursor);
    }

    @Override
    public void onLoaderReset() {

    }

    @Override
    public void onMediaItemClick(Album album, MediaItem item, int position) {
        if (listener != null) {
            // Passes the fragment's own album on in place of the one the adapter supplied.
            listener.onMediaItemClick(this.album, item, position);
        }
    }

    @Override
    public void onCropItemClick(MediaItem item) {
        if (listener != null) {
            listener.onCropItemClick(item);
        }
    }

    public void resetSelection() {
        // Assumes setupContent has run, since that is where adapter is created.
        adapter.release();
    }

}
