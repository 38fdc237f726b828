/*
 * Shared base for full-screen media previews: a ViewPager of PreviewAdapter pages, a check badge
 * for the current page, a strip of selected thumbnails, a done button and an optional
 * original-size toggle. Selection lives in the ImageSelectManager singleton. This activity
 * registers as its observer in onCreate and unregisters in onDestroy. The manager's callbacks keep
 * the badge, strip and toggle in step. Editing and cropping run as child activities under request
 * codes 1 and 2, and onActivityResult applies their results.
 */
package com.valdanor.merchant.image_select;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valdanor.merchant.ImageEditHelper;
import com.valdanor.merchant.ImageSelectManager;
import com.valdanor.merchant.ImageSelectObserver;
import com.valdanor.merchant.image_crop_custom.ImageCropActivity;
import com.valdanor.merchant.image_editor.ImageEditActivity;
import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.adapter.PreviewAdapter;
import com.valdanor.merchant.image_select.adapter.ThumbnailAdapter;
import com.valdanor.merchant.image_select.config.CropConfig;
import com.valdanor.merchant.image_select.config.SelectConfig;
import com.valdanor.merchant.image_select.config.SelectSession;
import com.valdanor.merchant.image_select.listener.OnSelectionChangeListener;
import com.valdanor.merchant.image_select.util.ImageFileUtils;
import com.valdanor.merchant.image_select.util.ToastUtils;
import com.valdanor.merchant.image_select.media.MediaItem;
import com.valdanor.merchant.image_select.widget.CheckRadioView;
import com.valdanor.merchant.image_select.widget.CheckView;

import java.io.File;

public abstract class BasePreviewActivity extends AppCompatActivity
        implements View.OnClickListener,
        ViewPager.OnPageChangeListener,
        ImageSelectObserver,
        ThumbnailAdapter.ThumbnailAdapterListener,
        OnSelectionChangeListener {

    protected ViewPager viewPager;
    protected ImageView backButton;
    protected CheckView checkView;
    protected TextView doneButton;
    protected TextView editButton;
    protected TextView originalCheckText;
    protected PreviewAdapter previewAdapter;
    /**
     * -1 means no page has been shown yet; onPageSelected treats that case like staying on the same page.
     */
    protected int currentPosition = -1;
    /**
     * Whether the original-size option is on. It is saved under "checkState" across recreation,
     * and updateOriginalCheck resets it to false when a selected file is over the size limit.
     */
    protected boolean originalChecked;
    protected SelectConfig selectionSpec;
    /**
     * Session read from the intent or from saved state; when it is null the activity finishes and
     * onCreate stops before setupState.
     */
    protected SelectSession selectionConfig;
    protected CropConfig cropConfig;
    /**
     * Save path given to the editor; for request 1, onActivityResult ignores the result while this
     * is still null.
     */
    protected File tempFile;
    private LinearLayout bottomBar;
    private CheckRadioView checkRadio;
    private RelativeLayout topBar;
    private RelativeLayout bottomPanel;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * While false, toggleBars fades out the top bar and strip and shifts the bottom panel up by
     * its height. While true, it does the reverse. Either way it then flips the flag.
     */
    private boolean toolbarVisible = false;
    private RecyclerView thumbnailList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ImageEditorResources.Layouts.previewActivity);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // The fullscreen flag hides the system status bar while previewing.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Registration comes before restoreState, so the activity is an observer even if it
        // finishes early; onDestroy removes it.
        ImageSelectManager.getInstance().registerObserver(this);
        restoreState(savedInstanceState);
        initViews();
        // restoreState calls finish() when the session is missing, but finish does not end
        // onCreate, so this return keeps setupState from reading a null config.
        if (selectionConfig == null) {
            return;
        }
        setupState();
    }

    private void restoreState(Bundle savedInstanceState) {
        // A fresh start reads intent extras and a recreation reads the keys written in
        // onSaveInstanceState, so the key names there must stay the same.
        if (savedInstanceState == null) {
            originalChecked = getIntent()
                    .getBooleanExtra("EXTRA_RESULT_ORIGINAL_ENABLE", false);
            selectionConfig =
                    (SelectSession) getIntent().getSerializableExtra("SELECTION_CONFIG");
        } else {
            originalChecked = savedInstanceState.getBoolean("checkState");
            selectionConfig =
                    (SelectSession) savedInstanceState.getSerializable("SELECTION_CONFIG");
        }
        if (selectionConfig == null) {
            finish();
            return;
        }
        selectionSpec = selectionConfig.getSelectConfig();
        cropConfig = selectionConfig.getCropConfig();
    }

    private void initViews() {
        doneButton = findViewById(ImageEditorResources.ImageEditorIds.doneButton);
        editButton = findViewById(ImageEditorResources.ImageEditorIds.editButton);
        checkView = findViewById(ImageEditorResources.ImageEditorIds.checkView);
        bottomBar = findViewById(ImageEditorResources.ImageEditorIds.bottomBar);
        checkRadio = findViewById(ImageEditorResources.ImageEditorIds.checkRadio);
        originalCheckText = findViewById(ImageEditorResources.ImageEditorIds.originalCheckText);
        backButton = findViewById(ImageEditorResources.ImageEditorIds.backButton);
        backButton.setOnClickListener(this);
        doneButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        checkView.setOnClickListener(this);
        bottomBar.setOnClickListener(this);
        viewPager = findViewById(ImageEditorResources.ImageEditorIds.viewPager);
        viewPager.addOnPageChangeListener(this);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        // The adapter starts with no items; subclasses supply them later through setItems.
        previewAdapter = new PreviewAdapter(getBaseContext(), getSupportFragmentManager(), null);
        viewPager.setAdapter(previewAdapter);

        topBar = findViewById(ImageEditorResources.ImageEditorIds.topBar);
        bottomPanel = findViewById(ImageEditorResources.ImageEditorIds.bottomPanel);
        thumbnailList = findViewById(ImageEditorResources.ImageEditorIds.thumbnailList);

        // The strip starts from the manager's selected list; later changes come through
        // onItemSelectionChanged.
        thumbnailAdapter = new ThumbnailAdapter(
                this,
                ImageSelectManager.getInstance().getSelectedItems());
        thumbnailAdapter.setListener(this);
        thumbnailList.setAdapter(thumbnailAdapter);
        thumbnailList.setLayoutManager(
                new LinearLayoutManager(getBaseContext(), LinearLayoutManager.HORIZONTAL, false));
    }

    private void setupState() {
        // In an active session the edit button is relabelled for cropping, and onClick sends it to
        // the crop screen.
        if (selectionConfig.isActive()) {
            editButton.setText(ImageEditorResources.Strings.cropLabel);
        }
        updateSelectionUi();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("checkState", originalChecked);
        outState.putSerializable("SELECTION_CONFIG", selectionConfig);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == ImageEditorResources.ImageEditorIds.doneButton) {
            // With nothing selected, done first adds the current page's item and then returns
            // RESULT_OK; if that page has no item, nothing happens.
            if (ImageSelectManager.getInstance().getSelectedItems().isEmpty()) {
                MediaItem fallback = previewAdapter.getItem(viewPager.getCurrentItem());
                if (fallback == null) {
                    return;
                }
                ImageSelectManager.getInstance().addItem(fallback);
            }
            // The result intent carries no data, so callers read the selection from
            // ImageSelectManager.
            setResult(RESULT_OK, new Intent());
            finish();
        }
        if (view.getId() == ImageEditorResources.ImageEditorIds.editButton) {
            MediaItem fallback = previewAdapter.getItem(viewPager.getCurrentItem());
            if (fallback == null) {
                return;
            }
            // Each edit click makes a new temp file, but only the editor path (request 1) receives
            // it as the save target.
            tempFile = ImageFileUtils.createImageFile();
            // Request 2 opens the crop screen with the session's crop config. Request 1 opens the
            // editor with the item's orientation and tempFile as the output.
            if (selectionConfig.isActive()) {
                startActivityForResult(new Intent(this, ImageCropActivity.class)
                        .putExtra("KEY_SOURCE_URI", fallback.uri)
                        .putExtra("CROP_IMAGE_CONFIG", selectionConfig.getCropConfig()), 2);
            } else {
                startActivityForResult(new Intent(this, ImageEditActivity.class)
                                .putExtra("IMAGE_URI", fallback.uri)
                                .putExtra("IMAGE_URI_ORIENTATION",
                                        fallback.getOrientation())
                                .putExtra("IMAGE_SAVE_PATH",
                                        tempFile.getAbsolutePath()),
                        1);
            }
        } else if (view.getId() == ImageEditorResources.ImageEditorIds.checkView) {
            MediaItem fallback = previewAdapter.getItem(viewPager.getCurrentItem());
            if (fallback == null) {
                return;
            }
            // Acts as a toggle: a selected item is removed. An unselected item is added only if
            // the manager is not full; otherwise a toast shows the maximum count.
            if (ImageSelectManager.getInstance().containsItem(fallback)) {
                ImageSelectManager.getInstance().removeItem(fallback);
            } else if (!ImageSelectManager.getInstance().isFull()) {
                if (selectionConfig.isActive()) {
                    // In a crop session, an item failing matchesCrop is refused with a toast. One
                    // passing isAllowedByCrop is sent to cropping through a simulated edit click
                    // instead of being added directly.
                    if (!fallback.matchesCrop(cropConfig)) {
                        ToastUtils.show(this, getString(ImageEditorResources.Strings.cropLimitMessage));
                        return;
                    }
                    if (fallback.isAllowedByCrop(cropConfig)) {
                        editButton.performClick();
                        return;
                    }
                }
                ImageSelectManager.getInstance().addItem(fallback);
            } else {
                ToastUtils.show(this, String.format(getString(ImageEditorResources.Strings.maxCountReached),
                        selectionSpec.getMaxCount()));
            }
            updateSelectionUi();
        } else if (view.getId() == ImageEditorResources.ImageEditorIds.bottomBar) {
            // The original-size toggle refuses to change while any selected file is over the
            // limit; the toast shows how many files and the limit.
            if (getOverMaxSizeCount() > 0) {
                ToastUtils.show(this, String.format(getString(ImageEditorResources.Strings.maxFileSizeExceeded),
                        Integer.valueOf(getOverMaxSizeCount()),
                        selectionSpec.getMaxFileSize()));
                return;
            }
            // The change goes through the manager; originalChecked itself is updated in
            // onOriginalChanged.
            ImageSelectManager.getInstance().notifyOriginalChanged(!originalChecked);
        } else if(view.getId()==ImageEditorResources.ImageEditorIds.backButton){
            onBackPressed();
        }
    }

    /**
     * Counts selected files above the configured size through ImageEditHelper; used by both the
     * bottom-bar click and updateOriginalCheck.
     */
    private int getOverMaxSizeCount() {
        return ImageEditHelper.countOverMaxSize(selectionSpec.getMaxFileSize());
    }

    private void updateOriginalText() {
        if (originalChecked) {
            // When checked, the label includes the total size as formatted by ImageEditHelper.
            originalCheckText.setText(getString(ImageEditorResources.Strings.originalSizeLabel, ImageEditHelper.formatTotalSize()));
        } else {
            originalCheckText.setText(getString(ImageEditorResources.Strings.originalLabel));
        }
    }

    @Override
    public void toggleBars() {
        // translationYBy moves the panel relative to its current offset, so an up move and a down
        // move cancel out.
        if (toolbarVisible) {
            bottomPanel.animate()
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .translationYBy(bottomPanel.getMeasuredHeight())
                    .start();
            topBar.animate()
                    .alpha(1.0f)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .start();
            thumbnailList.animate()
                    .alpha(1.0f)
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .start();
        } else {
            bottomPanel.animate()
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .translationYBy(-bottomPanel.getMeasuredHeight())
                    .start();
            topBar.animate()
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .alpha(0.0f)
                    .start();
            thumbnailList.animate()
                    .setInterpolator(new FastOutSlowInInterpolator())
                    .alpha(0.0f)
                    .start();
        }
        toolbarVisible = !toolbarVisible;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        PreviewAdapter adapter = (PreviewAdapter) viewPager.getAdapter();
        // On the first selection, or when the same page is selected again, only the strip
        // highlight changes. Otherwise the page being left is refreshed and the badge is
        // recomputed for the new page.
        if (currentPosition == -1 || currentPosition == position) {
            bindPreviewThumb(position);
        } else {
            PreviewItemFragment fragment =
                    (PreviewItemFragment) adapter.instantiateItem(viewPager, currentPosition);
            fragment.refreshView();

            MediaItem item = adapter.getItem(position);
            if (item == null) {
                return;
            }
            MediaItem selected =
                    ImageSelectManager.getInstance().getItemByUri(item.uri);
            if (selected != null) {
                item = selected;
            }
            int index = ImageSelectManager.getInstance().getItemPosition(item);
            // Only a position above zero is shown as a number on the badge; zero or lower clears
            // it.
            if (index > 0) {
                checkView.setNum(index);
            } else {
                checkView.clearNum();
            }
        }
        // Recorded after the branch so the next call can tell which page is being left.
        currentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    private void bindPreviewThumb(int position) {
        MediaItem item = previewAdapter.getItem(position);
        if (item == null) {
            return;
        }
        MediaItem selected =
                ImageSelectManager.getInstance().getItemByUri(item.uri);
        if (selected != null) {
            item = selected;
        }
        // Uses the manager's instance so the strip can match it against its own items.
        thumbnailAdapter.highlight(item);
    }

    @Override
    public void onUriChanged(Uri uri) {
    }

    @Override
    public void scrollToItem(MediaItem item) {
        // Items not in the pager are ignored. This jump animates, unlike subclass jumps that pass
        // false.
        if (previewAdapter.indexOf(item) >= 0) {
            viewPager.setCurrentItem(previewAdapter.indexOf(item));
        }
    }

    protected void updateSelectionUi() {
        int selectedCount = ImageSelectManager.getInstance().getSelectedItems().size();
        // With no selection the done button shows the plain upload text and is disabled only in an
        // active session. With, say, three selected, it is enabled and shows the upload text with
        // 3.
        if (selectedCount == 0) {
            if (selectionConfig.isActive()) {
                doneButton.setEnabled(false);
            }
            doneButton.setText(selectionSpec.getUploadText());
        } else {
            doneButton.setEnabled(true);
            doneButton.setText(getString(ImageEditorResources.Strings.doneWithCount,
                    selectionSpec.getUploadText(), selectedCount));
        }
        // The original-size bar and its check appear only when the original toggle is enabled.
        if (selectionSpec.isOriginalEnabled()) {
            bottomBar.setVisibility(View.VISIBLE);
            updateOriginalCheck();
        } else {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private void updateOriginalCheck() {
        checkRadio.setChecked(originalChecked);
        int overLimit = getOverMaxSizeCount();
        // Turning the option on is undone here while any selected file is over the limit; both the
        // radio and originalChecked are reset.
        if (overLimit > 0 && originalChecked) {
            ToastUtils.show(this, String.format(getString(ImageEditorResources.Strings.maxFileSizeExceeded),
                    Integer.valueOf(overLimit),
                    selectionSpec.getMaxFileSize()));
            checkRadio.setChecked(false);
            originalChecked = false;
        }
        updateOriginalText();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 1: after a successful edit, the current page's item is given the file at
        // tempFile through the manager.
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                return;
            }
            if (tempFile == null) {
                return;
            }
            MediaItem fallback = previewAdapter.getItem(viewPager.getCurrentItem());
            if (fallback == null) {
                return;
            }
            ImageSelectManager.getInstance().updateItemFile(fallback, tempFile);
        } else if (requestCode == 2) {
            if (resultCode != RESULT_OK) {
                return;
            }
            // Request 2: a successful crop closes the preview with the crop's data only when the
            // maximum count is 1; otherwise the preview stays open.
            if (selectionSpec.getMaxCount() == 1 && data != null) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    @Override
    public void onItemSelectionChanged(MediaItem item) {
        // Only a change to the item on screen updates the badge and strip; changes to other items
        // are ignored here.
        if (item.equals(previewAdapter.getItem(viewPager.getCurrentItem()))) {
            if (ImageSelectManager.getInstance()
                    .getSelectedItems()
                    .contains(item)) {
                checkView.setNum(ImageSelectManager.getInstance().getItemPosition(item));
                thumbnailAdapter.addItem(item);
            } else {
                checkView.clearNum();
                thumbnailAdapter.removeItem(item);
            }
        }
    }

    @Override
    public void onItemUpdated(MediaItem item) {
        int current = viewPager.getCurrentItem();
        // Redraws the current page with the updated item, then refreshes the strip.
        previewAdapter.updateItem(item, current);
        thumbnailAdapter.refresh();
    }

    @Override
    public void onOriginalChanged(boolean enable) {
        // Writes the toggle state from the manager's notification without the size check that
        // updateOriginalCheck makes.
        originalChecked = enable;
        checkRadio.setChecked(enable);
        updateOriginalText();
    }

    @Override
    protected void onDestroy() {
        // Matches registerObserver in onCreate.
        ImageSelectManager.getInstance().unregisterObserver(this);
        super.onDestroy();
    }

}
