/*
 * Shows one media item full screen, placing a quick thumbnail from ImageEditHelper's processor
 * while SubsamplingScaleImageView decodes the full image, and hiding the thumbnail once that view
 * reports it is ready. The item comes from the fragment arguments set by newInstance, and the host
 * activity must implement OnSelectionChangeListener or attaching throws; taps on the image call
 * its toggleBars.
 */
package com.valdanor.merchant.image_select;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Priority;
import com.valdanor.merchant.ImageEditHelper;
import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.listener.OnSelectionChangeListener;
import com.valdanor.merchant.image_select.media.MediaItem;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class PreviewItemFragment extends Fragment {

    /**
     * Stores the item under "EXTRA_ITEM", the key onViewCreated reads back.
     */
    public static PreviewItemFragment newInstance(MediaItem item) {
        PreviewItemFragment fragment = new PreviewItemFragment();
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_ITEM", item);
        fragment.setArguments(args);
        return fragment;
    }

    private SubsamplingScaleImageView imageView;
    private ImageView thumbnail;
    /**
     * Host activity callback, held from onAttach to onDetach and checked for null before use.
     */
    private OnSelectionChangeListener listener;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(ImageEditorResources.Layouts.fragment_preview_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without an item in the arguments the view keeps its layout and nothing is loaded.
        MediaItem item = getArguments().getParcelable("EXTRA_ITEM");
        if (item == null) {
            return;
        }
        Uri uri = item.getUri();
        imageView = view.findViewById(ImageEditorResources.ImageEditorIds.image_view);
        imageView.setVisibility(View.GONE);
        imageView.setDoubleTapZoomDuration(200);
        thumbnail = view.findViewById(ImageEditorResources.ImageEditorIds.image_thumbnail);

        imageView.setVisibility(View.VISIBLE);
        // -1 is the library's value for taking orientation from the image's EXIF data.
        imageView.setOrientation(-1);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.toggleBars();
                }
            }
        });
        // GIFs go through the processor's GIF loader so the placeholder animates; other items load
        // as still images, both at high priority.
        if (item.isGif()) {
            ImageEditHelper.getProcessor().loadGif(getContext(), thumbnail, item.getUri(), Priority.HIGH);
        } else {
            ImageEditHelper.getProcessor().loadImage(getContext(), thumbnail, item.getUri(), Priority.HIGH);
        }
        imageView.setImage(ImageSource.uri(uri));
        imageView.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                // Once the full image is ready to draw, the thumbnail is removed so only the
                // zoomable view shows.
                thumbnail.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onImageLoaded() {
            }

            @Override
            public void onPreviewLoadError(Exception e) {
            }

            @Override
            public void onImageLoadError(Exception e) {
            }

            @Override
            public void onPreviewReleased() {
            }

            @Override
            public void onTileLoadError(Exception e) {
            }
        });
    }

    public void refreshView() {
        if (getView() == null) {
            return;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement OnSelectionChangeListener fails at once
        // instead of on the first tap.
        if (context instanceof OnSelectionChangeListener) {
            listener = (OnSelectionChangeListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
