package com.valdanor.merchant.image_crop_custom.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.valdanor.merchant.image_crop_custom.core.callback.CropCallback;
import com.valdanor.merchant.image_crop_custom.core.callback.LoadCallback;
import com.valdanor.merchant.image_crop_custom.core.callback.SaveCallback;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Crop view: shows the source image fitted to the view and a crop frame over it, kept in image
 * pixels. In FREE mode the frame starts as the whole image; in OUT_SCALE mode it keeps the crop
 * scale (width / height), as large as fits. A drag moves the frame. load, crop and save run off the
 * main thread and report through their callbacks on the main thread.
 */
public class CropImageView extends AppCompatImageView {

    public enum CropMode {
        FREE,
        OUT_SCALE
    }

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint maskPaint = new Paint();
    private Bitmap bitmap;
    private Uri sourceUri;
    private RectF frame;
    private CropMode cropMode = CropMode.FREE;
    private float cropScale;
    private int[] sizeLimit;
    private int minFrameSize;
    private int maxFrameSize = Integer.MAX_VALUE;
    private boolean realMinFrameSize;
    private boolean debug;
    private float lastX;
    private float lastY;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(3);
        maskPaint.setColor(0x99000000);
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setCropMode(CropMode mode) {
        this.cropMode = mode;
    }

    public void setCropScale(float scale) {
        this.cropScale = scale;
    }

    public void setSizeLimit(int[] sizeLimit) {
        this.sizeLimit = sizeLimit;
    }

    public void setMinFrameSizeInPx(int size) {
        this.minFrameSize = size;
    }

    public void setMaxFrameSizeInPx(int size) {
        this.maxFrameSize = size;
    }

    /** With true the minimum frame size counts in image pixels rather than on screen. */
    public void setRealMinFrameSize(boolean real) {
        this.realMinFrameSize = real;
    }

    public Uri getSourceUri() {
        return sourceUri;
    }

    public RectF getActualCropRect() {
        return frame == null ? null : new RectF(frame);
    }

    public float getCropFrameW() {
        return frame == null ? 0 : frame.width();
    }

    public float getCropFrameH() {
        return frame == null ? 0 : frame.height();
    }

    /** True when the frame covers the whole image, so the crop keeps the original. */
    public boolean isCropOriginImage() {
        return bitmap != null && frame != null && Math.round(frame.width()) >= bitmap.getWidth()
                && Math.round(frame.height()) >= bitmap.getHeight();
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    public CropRequest crop(Uri uri) {
        return new CropRequest(uri);
    }

    public SaveRequest save(Bitmap image) {
        return new SaveRequest(image);
    }

    public class LoadRequest {
        private final Uri uri;
        private RectF initialFrameRect;
        private boolean useThumbnail;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public LoadRequest initialFrameRect(RectF rect) {
            this.initialFrameRect = rect;
            return this;
        }

        public LoadRequest useThumbnail(boolean use) {
            this.useThumbnail = use;
            return this;
        }

        public void execute(final LoadCallback callback) {
            sourceUri = uri;
            EXECUTOR.execute(() -> {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    Bitmap decoded = BitmapFactory.decodeStream(in);
                    if (decoded == null) {
                        throw new IllegalStateException("cannot decode " + uri);
                    }
                    mainHandler.post(() -> {
                        bitmap = decoded;
                        setImageBitmap(decoded);
                        frame = initialFrameRect != null ? new RectF(initialFrameRect) : initialFrame(decoded);
                        invalidate();
                        callback.onSuccess();
                    });
                } catch (Throwable e) {
                    mainHandler.post(() -> callback.onError(e));
                }
            });
        }
    }

    public class CropRequest {
        CropRequest(Uri uri) {
        }

        public void execute(final CropCallback callback) {
            if (bitmap == null || frame == null) {
                callback.onError(new IllegalStateException("no image loaded"));
                return;
            }
            final Bitmap source = bitmap;
            final RectF rect = new RectF(frame);
            EXECUTOR.execute(() -> {
                try {
                    Bitmap cropped = Bitmap.createBitmap(source, Math.round(rect.left), Math.round(rect.top),
                            Math.max(1, Math.round(rect.right) - Math.round(rect.left)),
                            Math.max(1, Math.round(rect.bottom) - Math.round(rect.top)));
                    mainHandler.post(() -> callback.onSuccess(cropped));
                } catch (Throwable e) {
                    mainHandler.post(() -> callback.onError(e));
                }
            });
        }
    }

    public class SaveRequest {
        private final Bitmap image;
        private Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

        SaveRequest(Bitmap image) {
            this.image = image;
        }

        public SaveRequest compressFormat(Bitmap.CompressFormat format) {
            this.format = format;
            return this;
        }

        public void execute(final Uri outputUri, final SaveCallback callback) {
            EXECUTOR.execute(() -> {
                try (OutputStream out = getContext().getContentResolver().openOutputStream(outputUri)) {
                    image.compress(format, 100, out);
                    mainHandler.post(() -> callback.onSuccess(outputUri));
                } catch (Throwable e) {
                    mainHandler.post(() -> callback.onError(e));
                }
            });
        }
    }

    private RectF initialFrame(Bitmap image) {
        float w = image.getWidth();
        float h = image.getHeight();
        if (cropMode == CropMode.OUT_SCALE && cropScale > 0) {
            if (w / h > cropScale) {
                w = h * cropScale;
            } else {
                h = w / cropScale;
            }
        }
        float scale = Math.min(1f, Math.min(maxFrameSize / w, maxFrameSize / h));
        w *= scale;
        h *= scale;
        float left = (image.getWidth() - w) / 2;
        float top = (image.getHeight() - h) / 2;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null || bitmap == null) {
            return false;
        }
        float scale = viewScale();
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            float dx = (event.getX() - lastX) / scale;
            float dy = (event.getY() - lastY) / scale;
            dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
            dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
            frame.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }

    private float viewScale() {
        return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null || bitmap == null || getWidth() == 0) {
            return;
        }
        float scale = viewScale();
        float offsetX = (getWidth() - bitmap.getWidth() * scale) / 2;
        float offsetY = (getHeight() - bitmap.getHeight() * scale) / 2;
        RectF onScreen = new RectF(offsetX + frame.left * scale, offsetY + frame.top * scale,
                offsetX + frame.right * scale, offsetY + frame.bottom * scale);
        Path mask = new Path();
        mask.setFillType(Path.FillType.EVEN_ODD);
        mask.addRect(offsetX, offsetY, offsetX + bitmap.getWidth() * scale, offsetY + bitmap.getHeight() * scale, Path.Direction.CW);
        mask.addRect(onScreen, Path.Direction.CW);
        canvas.drawPath(mask, maskPaint);
        canvas.drawRect(onScreen, framePaint);
    }
}
