/*
 * Shows a full-screen crop screen for one image. It reads a CropConfig and a source Uri from the
 * launching intent, sets up CropImageView with the ratio, crop mode and size limits, and loads the
 * image. On confirm, the view crops in the background and mCropCallback checks the frame against
 * mSizeLimit. If the view reports the origin image, the source Uri is returned unchanged.
 * Otherwise the bitmap is saved to a new MediaStore entry made by insertImage, and mSaveCallback
 * scans it, records it in ImageSelectManager and finishes with the Uri and file path as result
 * extras.
 */
package com.valdanor.merchant.image_crop_custom;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valdanor.merchant.ImageSelectManager;
import com.valdanor.merchant.log.LogUtils;
import com.valdanor.merchant.image_crop_custom.core.CropImageView;
import com.valdanor.merchant.image_crop_custom.core.callback.CropCallback;
import com.valdanor.merchant.image_crop_custom.core.callback.LoadCallback;
import com.valdanor.merchant.image_crop_custom.core.callback.SaveCallback;
import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.config.CropConfig;
import com.valdanor.merchant.image_select.util.ImageFileUtils;
import com.valdanor.merchant.image_select.util.ImagePathUtils;
import com.valdanor.merchant.image_select.util.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageCropActivity extends AppCompatActivity {

    /**
     * Size bounds from CropConfig.getCropRect(): index 0 and 1 are the minimum and maximum width,
     * 2 and 3 the minimum and maximum height. Integer.MIN_VALUE and Integer.MAX_VALUE act as open
     * bounds in isCropSizeValid.
     */
    private int[] mSizeLimit;
    private CropConfig mCropConfig;

    private CropImageView.CropMode mCropMode;
    private CropImageView mCropImageView;
    /**
     * Used both as the save format and, through getFormatName, for the MIME type written in
     * insertImage, so the two always agree.
     */
    private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
    private TextView mInfoView;

    /**
     * mOutputPath and mOutputUri start as the source's path and Uri in initViews and are replaced
     * by insertImage; setResultWithExtras returns whichever values are current.
     */
    private String mOutputPath;
    private Uri mOutputUri;

    /**
     * Filled only by onRestoreInstanceState; initViews passes it to load() as initialFrameRect, so
     * it is null on a first launch.
     */
    private RectF mFrameRect = null;
    private Uri mSourceUri = null;

    /**
     * Handles taps on the confirm and cancel buttons registered in initViews; taps on any other id
     * do nothing.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == ImageEditorResources.ImageEditorIds.crop_confirm) {
                cropImage();

            } else if (id == ImageEditorResources.ImageEditorIds.crop_cancel) {
                cancelCrop();

            }
        }
    };

    private final LoadCallback mLoadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {
            LogUtils.logInfo("ImageCropActivity", "mLoadCallback success");
        }

        @Override
        public void onError(Throwable e) {
            LogUtils.logInfo("ImageCropActivity", "mLoadCallback failed error=" + e.toString());
        }
    };

    private final CropCallback mCropCallback = new CropCallback() {
        @Override
        public void onSuccess(Bitmap cropped) {
            // Validation runs only after the crop has finished, so an out-of-range frame shows a
            // toast and keeps the activity open for another try.
            if (!isCropSizeValid()) {
                ToastUtils.showToast(ImageCropActivity.this, getResources().getString(ImageEditorResources.ImageEditorStrings.crop_size_invalid));
                LogUtils.logInfo("ImageCropActivity", "mCropCallback filed, crop width=" + mCropImageView.getCropFrameW()
                        + "crop height=" + mCropImageView.getCropFrameH() + "limit size width=" + mSizeLimit[1]
                        + "height=" + mSizeLimit[3]);
                return;
            }
            // When the view reports the origin image, no file is written: the source Uri goes to
            // ImageSelectManager, and the result carries CROP_OUT_ORIGIN_IMAGE plus mOutputUri and
            // mOutputPath, which still hold the source values set in initViews.
            if (mCropImageView.isCropOriginImage()) {
                ImageSelectManager.getInstance().setCurrentUri(mSourceUri);
                Intent intent = new Intent();
                intent.putExtra("CROP_OUT_ORIGIN_IMAGE", true);
                setResult(RESULT_OK, setResultWithExtras(intent));
                finish();
                return;
            } else {
                // createImageUri is evaluated as an argument before the save starts, so the
                // MediaStore row exists and mOutputUri and mOutputPath are updated by the time
                // mSaveCallback runs.
                mCropImageView
                        .save(cropped)
                        .compressFormat(mCompressFormat)
                        .execute(createImageUri(cropped.getWidth(), cropped.getHeight()), mSaveCallback);

                LogUtils.logInfo("ImageCropActivity", "cropped width=" + cropped.getWidth() + "height=" + cropped.getHeight());
            }
        }

        @Override
        public void onError(Throwable e) {
            LogUtils.logInfo("ImageCropActivity", "mCropCallback failed error=" + e.toString());
        }
    };

    private final SaveCallback mSaveCallback = new SaveCallback() {
        @Override
        public void onSuccess(Uri outputUri) {
            LogUtils.logInfo("ImageCropActivity", "mSaveCallback success outputUri=" + outputUri);
            ToastUtils.showToast(ImageCropActivity.this, getResources().getString(ImageEditorResources.ImageEditorStrings.crop_save_success));
            // Asks the media scanner to index the new entry before the result goes back to the
            // caller.
            scanMediaFile(getApplicationContext(), outputUri);
            ImageSelectManager.getInstance().setCurrentUri(outputUri);
            // setResultWithExtras fills the intent and also calls setResult(RESULT_OK), so its
            // return value is not needed here.
            setResultWithExtras(new Intent());
            finish();
        }

        @Override
        public void onError(Throwable e) {
            LogUtils.logInfo("ImageCropActivity", "mSaveCallback onError " + e.toString());
            // After a failed save the activity stays open, so the user can press confirm again.
            ToastUtils.showToast(ImageCropActivity.this, getResources().getString(ImageEditorResources.ImageEditorStrings.crop_save_failed));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ImageEditorResources.ImageEditorLayouts.activity_image_crop);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // initConfig must run before initViews, which reads mCropConfig, mCropMode and mSizeLimit.
        initConfig();
        initViews();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        mFrameRect = savedInstanceState.getParcelable("FrameRect");
        mSourceUri = savedInstanceState.getParcelable("SourceUri");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Stores the view's current crop rect and source Uri under the keys that
        // onRestoreInstanceState reads back.
        outState.putParcelable("FrameRect", mCropImageView.getActualCropRect());
        outState.putParcelable("SourceUri", mCropImageView.getSourceUri());
    }

    private void initConfig() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }
        // The CropConfig arrives as a Serializable extra; its crop rect becomes mSizeLimit and its
        // mode chooses mCropMode.
        mCropConfig = (CropConfig) intent.getSerializableExtra("CROP_IMAGE_CONFIG");
        mSizeLimit = mCropConfig.getCropRect();

        updateCropMode();
    }

    private void initViews() {
        mCropImageView = findViewById(ImageEditorResources.ImageEditorIds.crop_image_view);
        mInfoView = findViewById(ImageEditorResources.ImageEditorIds.crop_size_hint);
        mInfoView.setText(buildSizeHint());
        mCropImageView.setDebug(false);
        // The source Uri comes from the KEY_SOURCE_URI extra, and the output Uri and path start as
        // that source.
        mSourceUri = getIntent().getParcelableExtra("KEY_SOURCE_URI");
        mOutputUri = mSourceUri;
        mOutputPath = ImagePathUtils.getPath(this, mSourceUri);
        mCropImageView.setCropScale(mCropConfig.getAspectRatio());
        mCropImageView.setCropMode(mCropMode);
        mCropImageView.setSizeLimit(mSizeLimit);
        // Loads the image in the background using a thumbnail; mLoadCallback only logs whether
        // loading succeeded.
        mCropImageView.load(mSourceUri)
                .initialFrameRect(mFrameRect)
                .useThumbnail(true)
                .execute(mLoadCallback);
        // Only the width bounds, index 0 and 1, go to the pixel frame limits, while setSizeLimit
        // above receives the whole array.
        mCropImageView.setMinFrameSizeInPx(mSizeLimit[0]);
        mCropImageView.setMaxFrameSizeInPx(mSizeLimit[1]);
        mCropImageView.setRealMinFrameSize(true);
        findViewById(ImageEditorResources.ImageEditorIds.crop_confirm).setOnClickListener(mClickListener);
        findViewById(ImageEditorResources.ImageEditorIds.crop_cancel).setOnClickListener(mClickListener);
    }

    /**
     * Builds the hint text under the crop view. Mode 1 describes the width and then adds the ratio
     * label. Mode 2 describes the width and then the height, and drops the final character. Any
     * other mode gives "". A bound is shown only if it is positive and, for a maximum, below
     * Integer.MAX_VALUE; equal minimum and maximum become one exact-size text. Example: mode 2
     * with [100, 100, 0, 500] gives wtKey plus exact(100), then htKey plus max(500).
     */
    private String buildSizeHint() {
        int mode = mCropConfig.getMode();
        String radioText = mCropConfig.getRatioLabel();
        StringBuilder sb = new StringBuilder();
        String wtKey = getResources().getString(ImageEditorResources.ImageEditorStrings.crop_width_label);
        String htKey = getResources().getString(ImageEditorResources.ImageEditorStrings.crop_height_label);
        String minKey = getResources().getString(ImageEditorResources.ImageEditorStrings.crop_min_format);
        String maxKey = getResources().getString(ImageEditorResources.ImageEditorStrings.crop_max_format);
        String minText = String.format(minKey, mSizeLimit[0]);
        String maxText = String.format(maxKey, mSizeLimit[1]);
        String minTextH = String.format(minKey, mSizeLimit[2]);
        String maxTextH = String.format(maxKey, mSizeLimit[3]);
        if (mode == 1) {
            if (mSizeLimit[0] > 0) {
                sb.append(wtKey);
                sb.append(minText);
            }
            // The width label is written once, before whichever width bound appears first.
            if (mSizeLimit[1] > 0 && mSizeLimit[1] < Integer.MAX_VALUE) {
                if (sb.length() == 0) {
                    sb.append(wtKey);
                    sb.append(maxText);
                } else {
                    sb.append(maxText);
                }
            }
            // Equal bounds replace the min and max texts already built: [300, 300] shows one
            // exact-size text instead of two.
            if (mSizeLimit[0] > 0
                    && mSizeLimit[1] > 0
                    && mSizeLimit[1] < Integer.MAX_VALUE
                    && (mSizeLimit[0] == mSizeLimit[1])) {
                sb.delete(0, sb.length());
                sb.append(wtKey);
                sb.append(String.format(getResources().getString(ImageEditorResources.ImageEditorStrings.crop_exact_format), mSizeLimit[0]));
            }

            sb.append(String.format(getResources().getString(ImageEditorResources.ImageEditorStrings.crop_ratio_format), radioText));
            return sb.toString();
        } else if (mode == 2) {
            if (mSizeLimit[0] > 0) {
                sb.append(wtKey);
                sb.append(minText);
            }
            if (mSizeLimit[1] > 0 && mSizeLimit[1] < Integer.MAX_VALUE) {
                if (sb.length() == 0) {
                    sb.append(wtKey);
                    sb.append(maxText);
                } else {
                    sb.append(maxText);
                }
            }

            if (mSizeLimit[0] > 0
                    && mSizeLimit[1] > 0
                    && mSizeLimit[1] < Integer.MAX_VALUE
                    && (mSizeLimit[0] == mSizeLimit[1])) {
                sb.delete(0, sb.length());
                sb.append(wtKey);
                sb.append(String.format(getResources().getString(ImageEditorResources.ImageEditorStrings.crop_exact_format), mSizeLimit[0]));
            }

            // The height text is built apart from the width text so that its own exact-size case
            // clears only the height part.
            StringBuilder sbHeight = new StringBuilder();

            if (mSizeLimit[2] > 0) {
                sbHeight.append(htKey);
                sbHeight.append(minTextH);
            }

            if (mSizeLimit[3] > 0 && mSizeLimit[3] < Integer.MAX_VALUE) {
                if (sbHeight.length() == 0) {
                    sbHeight.append(htKey);
                    sbHeight.append(maxTextH);
                } else {
                    sbHeight.append(maxTextH);
                }
            }

            if (mSizeLimit[2] > 0
                    && mSizeLimit[3] > 0
                    && mSizeLimit[3] < Integer.MAX_VALUE
                    && (mSizeLimit[2] == mSizeLimit[3])) {
                sbHeight.delete(0, sbHeight.length());
                sbHeight.append(htKey);
                sbHeight.append(String.format(getResources().getString(ImageEditorResources.ImageEditorStrings.crop_exact_format), mSizeLimit[2]));
            }
            sb.append(sbHeight);
            // Removes the last character of the combined text, with a guard for the empty case
            // where no bound is shown.
            return sb.length() == 0 ? "" : sb.deleteCharAt(sb.length() - 1).toString();
        }
        return "";
    }

    /**
     * Mode 1 uses OUT_SCALE; every other mode value, including unknown ones, uses the FREE crop
     * mode.
     */
    private void updateCropMode() {
        if (mCropConfig.getMode() == 1) {
            mCropMode = CropImageView.CropMode.OUT_SCALE;
        } else {
            mCropMode = CropImageView.CropMode.FREE;
        }
    }

    /**
     * Rounds the frame to whole pixels and checks each side against its bounds widened by one
     * pixel. Example: with width limits [200, 800], a frame of 199.6 rounds to 200 and passes the
     * lower limit of 199, 801.4 rounds to 801 and passes, and 802 fails.
     */
    private boolean isCropSizeValid() {
        int cropFrameW = Math.round(mCropImageView.getCropFrameW());
        int cropFrameH = Math.round(mCropImageView.getCropFrameH());

        // 上下限各放宽1像素
        int sizeWLimitMin = mSizeLimit[0] == Integer.MIN_VALUE ? Integer.MIN_VALUE : mSizeLimit[0] - 1;
        int sizeHLimitMin = mSizeLimit[2] == Integer.MIN_VALUE ? Integer.MIN_VALUE : mSizeLimit[2] - 1;

        // The sentinel checks keep the ±1 from wrapping: Integer.MAX_VALUE + 1 would overflow to
        // Integer.MIN_VALUE and reject every size.
        int sizeWLimitMax = mSizeLimit[1] == Integer.MAX_VALUE ? Integer.MAX_VALUE : mSizeLimit[1] + 1;
        int sizeHLimitMax = mSizeLimit[3] == Integer.MAX_VALUE ? Integer.MAX_VALUE : mSizeLimit[3] + 1;

        return (cropFrameW >= sizeWLimitMin && cropFrameW <= sizeWLimitMax) &&
                (cropFrameH >= sizeHLimitMin && cropFrameH <= sizeHLimitMax);
    }

    //裁剪图片
    public void cropImage() {
        // Starts the crop in the background; validation and saving continue in mCropCallback.
        mCropImageView.crop(mSourceUri)
                .execute(mCropCallback);
    }

    //关闭裁剪
    public void cancelCrop() {
        // Returns RESULT_CANCELED with no extras.
        setResult(RESULT_CANCELED);
        finish();
    }

    public Uri createImageUri(int width, int height) {
        return insertImage(this, mCompressFormat, width, height);
    }

    /**
     * Creates a new image file path and inserts a MediaStore row describing it, returning the new
     * content Uri and storing it in mOutputUri. The title is the current time as yyyyMMdd_HHmmss,
     * and DATE_ADDED and DATE_MODIFIED take whole seconds, so 12,345 ms becomes 12. SIZE is
     * written only if the file already exists on disk.
     */
    public Uri insertImage(Context context, Bitmap.CompressFormat compressFormat,
                           int width, int height) {
        final long dateTaken = System.currentTimeMillis();
        final Date date = new Date(dateTaken);
        final SimpleDateFormat dateFormatSecond = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final String title = dateFormatSecond.format(date);

        mOutputPath = ImageFileUtils.createImageFile().getAbsolutePath();
        File file = new File(mOutputPath);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.TITLE, title);
        values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
        // With JPEG this gives "image/jpeg"; every other format gives "image/png".
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/" + getFormatName(compressFormat));
        values.put(MediaStore.Images.ImageColumns.DATA, mOutputPath);
        values.put(MediaStore.Images.ImageColumns.WIDTH, width);
        values.put(MediaStore.Images.ImageColumns.HEIGHT, height);

        final long dateSecond = dateTaken / 1000;
        values.put(MediaStore.Images.ImageColumns.DATE_ADDED, dateSecond);
        values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateSecond);

        if (file.exists()) {
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());
        }
        mOutputUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return mOutputUri;
    }

    /**
     * JPEG maps to "jpeg"; PNG and any other CompressFormat fall through to "png".
     */
    public static String getFormatName(Bitmap.CompressFormat format) {
        String formatName;
        switch (format) {
            case JPEG:
                formatName = "jpeg";
                break;

            case PNG:
            default:
                formatName = "png";
                break;
        }
        return formatName;
    }

    /**
     * Broadcasts a media scanner request carrying the given Uri as its data.
     */
    public static void scanMediaFile(Context context, Uri outUri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(outUri);
        context.sendBroadcast(mediaScanIntent);
    }

    /**
     * Adds the current output Uri and path, sets RESULT_OK with this intent, and returns it so
     * that a caller may pass it to setResult again.
     */
    public Intent setResultWithExtras(Intent intent) {
        // 把裁剪结果的访问路径放入返回结果
        intent.putExtra("EXTRA_RESULT_CROP_URI", mOutputUri);
        intent.putExtra("EXTRA_RESULT_CROP_PATH", mOutputPath);
        setResult(RESULT_OK, intent);
        return intent;
    }

}
