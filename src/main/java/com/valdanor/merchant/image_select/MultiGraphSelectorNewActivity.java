/*
 * Runs a multi-image picker screen where the user browses device albums, picks items, optionally
 * crops or previews them, and returns the chosen URIs and paths to the caller. MediaLoader
 * delivers an album cursor to the album list adapter, and the album at currentIndex is shown by
 * putting a MediaSelectionFragment into the container. The selection itself lives in the
 * ImageSelectManager singleton: this screen registers as its observer, refreshes the grid and
 * bottom bar when it changes, and clears it on destroy. A sliding album panel is shown and hidden
 * by two paired animators, and switching albums waits until the hide animation ends.
 */
package com.valdanor.merchant.image_select;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.valdanor.merchant.ImageEditHelper;
import com.valdanor.merchant.ImageSelectManager;
import com.valdanor.merchant.ImageSelectObserver;
import com.valdanor.merchant.image_crop_custom.ImageCropActivity;
import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_editor.core.util.DisplayUtils;
import com.valdanor.merchant.image_select.adapter.AlbumAdapter;
import com.valdanor.merchant.image_select.adapter.MediaAdapter;
import com.valdanor.merchant.image_select.config.CropConfig;
import com.valdanor.merchant.image_select.config.SelectConfig;
import com.valdanor.merchant.image_select.config.SelectSession;
import com.valdanor.merchant.image_select.loader.MediaLoader;
import com.valdanor.merchant.image_select.loader.MediaLoaderCallbacks;
import com.valdanor.merchant.image_select.util.ImageSelectCache;
import com.valdanor.merchant.image_select.util.ToastUtils;
import com.valdanor.merchant.image_select.media.Album;
import com.valdanor.merchant.image_select.media.MediaItem;
import com.valdanor.merchant.image_select.widget.CheckRadioView;
import com.valdanor.merchant.image_select.widget.MaxHeightRecyclerView;

import java.util.ArrayList;

public class MultiGraphSelectorNewActivity extends BaseFragmentActivity implements View.OnClickListener, ImageSelectObserver,
        MediaAdapter.MediaAdapterListener, AlbumAdapter.AlbumAdapterListener, MediaLoaderCallbacks {
    private ImageView arrowView;
    private TextView confirmButton;
    private TextView previewButton;
    private FrameLayout fragmentContainer;
    private LinearLayout originalLayout;
    private CheckRadioView originalCheck;
    private TextView originalText;
    private LinearLayout backLayout;

    private View overlayView;
    private View panelView;
    private ValueAnimator showAnimator;
    private ValueAnimator hideAnimator;
    private int maxHeight;
    private MaxHeightRecyclerView recyclerView;
    private AlbumAdapter adapter;
    /**
     * Cursor position of the album being shown; it starts at the first album and changes only
     * through onAlbumSelected.
     */
    private int currentIndex = 0;
    private final MediaLoader mediaLoader = new MediaLoader();
    /**
     * Whether the "original image" option is on; it is restored from the saved state and kept in
     * step with the manager's onOriginalChanged callback.
     */
    private boolean originalChecked;

    private SelectSession config;
    private SelectConfig selectionSpec;

    private TextView albumNameView;

    /**
     * One-shot listener added to hideAnimator only when an album is picked; it shows that album
     * once the panel is closed and then detaches itself, so later hides from the mask or the title
     * do not reload the grid.
     */
    private AnimatorListenerAdapter hideEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator _animation) {
            showAlbumItem(currentIndex);
            if (hideAnimator.getListeners().contains(hideEndListener)) {
                hideAnimator.removeListener(hideEndListener);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The album list is capped at three quarters of the screen height, e.g. a 1920 px tall
        // screen gives 1440 px.
        maxHeight = DisplayUtils.getScreenHeight(this) * 3 / 4;

        setContentView(ImageEditorResources.Layouts.activity_multi_graph_selector);

        panelView = findViewById(ImageEditorResources.ImageEditorIds.album_panel);
        overlayView = findViewById(ImageEditorResources.ImageEditorIds.album_mask);
        arrowView = findViewById(ImageEditorResources.ImageEditorIds.album_arrow);
        fragmentContainer = findViewById(ImageEditorResources.ImageEditorIds.fragment_container);
        confirmButton = findViewById(ImageEditorResources.ImageEditorIds.button_apply);
        previewButton = findViewById(ImageEditorResources.ImageEditorIds.button_preview);
        originalLayout = findViewById(ImageEditorResources.ImageEditorIds.original_layout);
        originalCheck = findViewById(ImageEditorResources.ImageEditorIds.original_check);
        originalText = findViewById(ImageEditorResources.ImageEditorIds.original_text);
        backLayout = findViewById(ImageEditorResources.ImageEditorIds.back_layout);
        recyclerView = findViewById(ImageEditorResources.ImageEditorIds.album_list);

        confirmButton.setOnClickListener(this);
        previewButton.setOnClickListener(this);
        originalLayout.setOnClickListener(this);
        backLayout.setOnClickListener(this);
        overlayView.setOnClickListener(this);

        // Restores the original-image flag written by onSaveInstanceState under the same key.
        if (savedInstanceState != null) {
            originalChecked = savedInstanceState.getBoolean("checkState");
        }

        albumNameView = findViewById(ImageEditorResources.ImageEditorIds.selected_album);

        // Builds the album adapter and panel animators before the loader starts, because
        // onAlbumLoaded hands its cursor to that adapter.
        initAnimators();
        // Needs albumNameView, which is looked up just above; it starts hidden until the first
        // album is shown.
        bindAlbumToggle();

        // Loader results come back through onAlbumLoaded and onLoaderReset on this activity.
        mediaLoader.init(this, this);
        mediaLoader.load();

        Intent intent = getIntent();

        applyIntentExtras(intent);

        // Registers for selection, item, URI and original-flag changes; the matching unregister is
        // in onDestroy.
        ImageSelectManager.getInstance().registerObserver(this);

        // Raises Glide's memory cache share while this screen loads many thumbnails.
        Glide.get(this).setMemoryCategory(MemoryCategory.HIGH);
    }

    /**
     * Both animators drive the same three views from one progress value: at progress 0.5 the mask
     * alpha is 0.6, the arrow is turned 90 degrees, and the list is moved up by half its measured
     * height. Showing runs progress 0 to 1 and hiding runs 1 to 0, so alpha moves between 0.4 and
     * 0.8.
     */
    private void initAnimators() {
        recyclerView.setMaxHeight(maxHeight);
        adapter = new AlbumAdapter(this, null);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter.setListener(this);

        showAnimator = ValueAnimator.ofFloat(0f, 1f);
        showAnimator.setDuration(200);
        showAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                overlayView.setAlpha(0.4f + 0.4f * progress);
                arrowView.setRotation(180f * progress);
                recyclerView.setTranslationY(-recyclerView.getMeasuredHeight() * (1 - progress));
            }
        });
        hideAnimator = ValueAnimator.ofFloat(1f, 0f);
        hideAnimator.setDuration(200);
        hideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = (float) animation.getAnimatedValue();
                overlayView.setAlpha(0.4f + 0.4f * progress);
                arrowView.setRotation(-180f * progress);
                recyclerView.setTranslationY(-recyclerView.getMeasuredHeight() * (1 - progress));
            }
        });
        // The panel is only set GONE after the hide animation finishes, so isPanelVisible stays
        // true while it slides out.
        hideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                panelView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills a fresh SelectSession from the launching intent, falling back to the session's own
     * defaults for count, columns and thumbnail scale. The same max count is pushed to
     * ImageSelectManager so its selection limit matches. A missing or empty upload text falls back
     * to the default string resource, and a missing size limit means Integer.MAX_VALUE, so no file
     * counts as too large.
     */
    private void applyIntentExtras(Intent intent) {
        config = new SelectSession();

        int cropType = intent.getIntExtra("CLIP_MODE", 0);
        config.setState(cropType);

        selectionSpec = config.getSelectConfig();

        int maxSelectable = intent.getIntExtra("MAX_SELECTABLE", selectionSpec.getMaxCount());
        selectionSpec.setMaxCount(maxSelectable);
        ImageSelectManager.getInstance().setMaxCount(maxSelectable);

        selectionSpec.setColumnCount(intent.getIntExtra("SPAN_COUNT", selectionSpec.getColumnCount()));
        selectionSpec.setThumbnailScale(intent.getFloatExtra("THUMBNAIL_SCALE", selectionSpec.getThumbnailScale()));
        selectionSpec.setOriginalEnabled(intent.getBooleanExtra("ORIGINAL", false));
        String uploadText = intent.getStringExtra("UPLOAD_TEXT");
        if (TextUtils.isEmpty(uploadText)) {
            uploadText = getString(ImageEditorResources.Strings.button_upload_default);
        }
        selectionSpec.setUploadText(uploadText);
        selectionSpec.setMaxFileSize(intent.getIntExtra("ORIGINAL_MAX_SIZE", Integer.MAX_VALUE));

        CropConfig ci = config.getCropConfig();
        ci.setMode(cropType);
        ci.setCropRect(intent.getIntArrayExtra("ORIGINAL_SIZE_LIMIT"));
        String cropOutScale = intent.getStringExtra("CROP_OUT_SCALE");
        if (cropOutScale != null) {
            //cropOutScale为"宽:高"字符串形式
            String[] size = cropOutScale.split(":");
            // For "4:3" the ratio is 4/3, about 1.333, and the label is "4:3"; each part must
            // parse as an integer or parseInt throws, a zero in either part leaves the ratio
            // unset, and Math.abs turns "-4:3" into 1.333 as well.
            if (size.length >= 2) {
                int width = Integer.parseInt(size[0]);
                int height = Integer.parseInt(size[1]);
                if (width != 0 && height != 0) {
                    ci.setAspectRatio(Math.abs(Float.parseFloat(size[0]) / Float.parseFloat(size[1])));
                    ci.setRatioLabel(cropOutScale);
                }
            }
        }
    }

    /**
     * With the option on, the label carries the total size formatted by ImageEditHelper; otherwise
     * it shows the plain label.
     */
    private void updateOriginalText() {
        originalText.setText(originalChecked ? getString(ImageEditorResources.Strings.original_image_size, ImageEditHelper.formatTotalSize()) : getString(ImageEditorResources.Strings.original_image));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("checkState", originalChecked);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        // Animators are cancelled first so their update listeners stop touching views during
        // teardown, then the shared selection, image cache and loader are released.
        showAnimator.cancel();
        hideAnimator.cancel();
        ImageSelectManager.getInstance().unregisterObserver(this);
        // Clears the singleton's selection, so a later picker starts empty.
        ImageSelectManager.getInstance().clearAll();
        ImageEditHelper.getProcessor().clearMemory(this);
        ImageSelectCache.getInstance().clear();
        mediaLoader.destroy();
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onAlbumLoaded(final Cursor cursor) {
        if(isFinishing() || isDestroyed()) {
            return;
        }
        adapter.setCursor(cursor);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cursor.isClosed()) {
                    Log.i("MultiGraphSelectorNewActivity", "onAlbumLoad, cursor closed by system");
                    return;
                }
                showAlbumItem(currentIndex);
            }
        });
    }

    /**
     * Show item corresponding to Album.
     */
    private void showMediaSelection(Album item) {
        // An album that is both hidden and empty gets no grid; any other album replaces the
        // fragment, tagged with its class's simple name so refreshMediaSelection can find it
        // again.
        if (item.isHidden() && item.isEmpty()) {
            fragmentContainer.setVisibility(View.GONE);
        } else {
            fragmentContainer.setVisibility(View.VISIBLE);
            MediaSelectionFragment selectionFragment = MediaSelectionFragment.newInstance(item, selectionSpec.getColumnCount(), config);
            getSupportFragmentManager().beginTransaction()
                    .replace(ImageEditorResources.ImageEditorIds.fragment_container, selectionFragment, MediaSelectionFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        ArrayList<Uri> result = new ArrayList<>();
        ArrayList<String> resultPath = new ArrayList<>();
        if (requestCode == 23) {
            Intent ret = new Intent();
            ret.putParcelableArrayListExtra("EXTRA_RESULT_SELECTION_URI",
                    ImageSelectManager.getInstance().getSelectedUris());
            ret.putStringArrayListExtra("EXTRA_RESULT_SELECTION_PATH",
                    ImageSelectManager.getInstance().getSelectedPaths(this));
            ret.putExtra("EXTRA_RESULT_ORIGINAL_ENABLE", originalChecked);
            setResult(RESULT_OK, ret);
            finish();
        } else if (requestCode == 27) {
            if (selectionSpec.getMaxCount() == 1) {
                Intent ret = new Intent();
                result.add(data.getParcelableExtra("EXTRA_RESULT_CROP_URI"));
                resultPath.add(data.getStringExtra("EXTRA_RESULT_CROP_PATH"));
                ret.putParcelableArrayListExtra("EXTRA_RESULT_SELECTION_URI", result);
                ret.putStringArrayListExtra("EXTRA_RESULT_SELECTION_PATH", resultPath);
                setResult(RESULT_OK, ret);
                finish();
            } else {
                if (data.getBooleanExtra("CROP_OUT_ORIGIN_IMAGE", false)) {
                    refreshMediaSelection();
                } else {
                    this.mediaLoader.reload();
                }
            }
        }
    }

    /**
     * refresh bottom bar.
     */
    private void refreshBottomBar() {
        // With no selection both buttons are disabled and show the plain upload text; with 3
        // selected the confirm text is formatted from the upload text and the count 3.
        int count = ImageSelectManager.getInstance().getSelectedItems().size();
        if (count == 0) {
            previewButton.setEnabled(false);
            confirmButton.setEnabled(false);
            confirmButton.setText(selectionSpec.getUploadText());
        } else {
            previewButton.setEnabled(true);
            confirmButton.setEnabled(true);
            confirmButton.setText(
                    getString(
                            ImageEditorResources.Strings.button_upload_count,
                            selectionSpec.getUploadText(),
                            count)
            );
        }

        // INVISIBLE rather than GONE keeps the space of the original-image toggle in the bar when
        // the option is off.
        if (selectionSpec.isOriginalEnabled()) {
            originalLayout.setVisibility(View.VISIBLE);
            validateOriginalCheck();
        } else {
            originalLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Syncs the checkbox to the flag, then, if any selected item is over the size limit while the
     * flag is on, shows how many items exceed which limit and turns the flag off here directly
     * instead of through the manager.
     */
    private void validateOriginalCheck() {
        originalCheck.setChecked(originalChecked);
        if ((getOverMaxSizeCount() > 0)) {
            if (originalChecked) {
                ToastUtils.show(this, String.format(getString(ImageEditorResources.Strings.original_size_exceeded), getOverMaxSizeCount(), selectionSpec.getMaxFileSize()));
                originalCheck.setChecked(false);
                originalChecked = false;
            }
        }

        updateOriginalText();
    }

    @Override
    public void onMediaItemClick(Album album, MediaItem item, int adapterPosition) {
        // Opens the full album preview at the tapped item; its result arrives as request code 23.
        startActivityForResult(
                new Intent(this, AlbumPreviewActivity.class)
                        .putExtra("EXTRA_ALBUM", album)
                        .putExtra("EXTRA_ITEM", item)
                        .putExtra("EXTRA_RESULT_ORIGINAL_ENABLE", originalChecked)
                        .putExtra("SELECTION_CONFIG", config),
                23);
    }

    @Override
    public void onCropItemClick(MediaItem item) {
        // Opens the cropper with the session's crop settings; its result arrives as request code
        // 27.
        startActivityForResult(
                new Intent(this, ImageCropActivity.class)
                        .putExtra("KEY_SOURCE_URI", item.uri)
                        .putExtra("CROP_IMAGE_CONFIG", config.getCropConfig()),
                27
        );
    }

    /**
     * Counts selected items larger than the configured max file size.
     */
    private int getOverMaxSizeCount() {
        return ImageEditHelper.countOverMaxSize(config.getSelectConfig().getMaxFileSize());
    }

    @Override
    public void onClick(View v) {
        // Confirm returns the same result as a finished preview: selected URIs, their paths and
        // the original flag.
        if (v.getId() == ImageEditorResources.ImageEditorIds.button_apply) {
            Intent ret = new Intent();
            ret.putParcelableArrayListExtra("EXTRA_RESULT_SELECTION_URI",
                    ImageSelectManager.getInstance().getSelectedUris());
            ret.putStringArrayListExtra("EXTRA_RESULT_SELECTION_PATH",
                    ImageSelectManager.getInstance().getSelectedPaths(this));
            ret.putExtra("EXTRA_RESULT_ORIGINAL_ENABLE", originalChecked);
            setResult(RESULT_OK, ret);
            finish();
        } else if (v.getId() == ImageEditorResources.ImageEditorIds.button_preview) {
            startActivityForResult(new Intent(this, SelectedPreviewActivity.class)
                    .putExtra("EXTRA_RESULT_ORIGINAL_ENABLE", originalChecked)
                    .putExtra("SELECTION_CONFIG", config), 23);

        } else if (v.getId() == ImageEditorResources.ImageEditorIds.original_layout) {
            // The toggle is refused while any item is over the limit. Otherwise the change goes
            // through the manager, whose onOriginalChanged callback updates the flag and the
            // checkbox.
            if (getOverMaxSizeCount() > 0) {
                ToastUtils.show(this, String.format(getString(ImageEditorResources.Strings.original_size_exceeded), getOverMaxSizeCount(), selectionSpec.getMaxFileSize()));
                return;
            }
            ImageSelectManager.getInstance().notifyOriginalChanged(!originalChecked);
        } else if (v.getId() == ImageEditorResources.ImageEditorIds.back_layout) {
            // The mask behind the panel closes it without switching albums.
            onBackPressed();
        } else if (v.getId() == ImageEditorResources.ImageEditorIds.album_mask) {
            hidePanel(null);
        }
    }

    @Override
    public void onAlbumSelected(int position) {
        // The index is stored even if hidePanel ignores the call because an animation is still
        // running, in which case the listener is not added and the album is not shown.
        currentIndex = position;
        hidePanel(hideEndListener);
    }

    /**
     * Show item by cursor position.
     *
     * @param albumCursorPosition Stash the cursor position of the list.
     */
    private void showAlbumItem(int albumCursorPosition) {
        // Needs the adapter's cursor to be set by onAlbumLoaded; the album is read from the row at
        // the given position.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(albumCursorPosition);
        Album item = Album.fromCursor(cursor);
        String name = item.getDisplayName(this);
        if (albumNameView.getVisibility() == View.VISIBLE) {
            albumNameView.setText(name);
        } else {
            albumNameView.setVisibility(View.VISIBLE);
            albumNameView.setText(name);
        }
        showMediaSelection(item);
        refreshBottomBar();
    }

    /**
     * Show/hide album list.
     */
    private void bindAlbumToggle() {
        albumNameView.setVisibility(View.GONE);
        albumNameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isPanelVisible()) {
                    hidePanel(null);
                } else {
                    showPanel();
                }
            }
        });
    }

    /**
     * Album list is visible.
     */
    private boolean isPanelVisible() {
        return panelView.getVisibility() == View.VISIBLE;
    }

    /**
     * Show album list.
     */
    private void showPanel() {
        // Taps while either animator runs are dropped, so the show and hide animations never
        // overlap.
        if (showAnimator.isRunning() || hideAnimator.isRunning()) {
            return;
        }
        panelView.setVisibility(View.VISIBLE);
        showAnimator.start();
    }


    /**
     * Hide album list.
     */
    private void hidePanel(AnimatorListenerAdapter listener) {
        // The extra listener is added only when the hide actually starts, so it cannot be left
        // attached by a dropped call.
        if (showAnimator.isRunning() || hideAnimator.isRunning()) {
            return;
        }
        if (listener != null) {
            hideAnimator.addListener(listener);
        }
        hideAnimator.start();
    }

    private void refreshMediaSelection() {
        // Asks the current grid fragment, if present, to rebuild its selection marks, then updates
        // the bottom bar counts.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(MediaSelectionFragment.class.getSimpleName());
        if (fragment instanceof MediaSelectionFragment) {
            ((MediaSelectionFragment) fragment).resetSelection();
        }
        refreshBottomBar();
    }

    @Override
    public void onItemSelectionChanged(MediaItem item) {
        refreshMediaSelection();
    }

    @Override
    public void onItemUpdated(MediaItem item) {
        refreshMediaSelection();
    }

    @Override
    public void onUriChanged(Uri uri) {
        // A changed URI means the media store content differs, so all albums are loaded again.
        this.mediaLoader.reload();
    }

    @Override
    public void onOriginalChanged(boolean isOriginal) {
        // The single place where a manager-driven toggle updates the flag, checkbox and size label
        // together.
        this.originalChecked = isOriginal;
        this.originalCheck.setChecked(isOriginal);
        updateOriginalText();
    }

    @Override
    public void onLoaderReset() {

    }
}
