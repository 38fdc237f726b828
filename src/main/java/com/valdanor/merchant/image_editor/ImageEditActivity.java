package com.valdanor.merchant.image_editor;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.valdanor.merchant.log.LogUtils;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Image editor opened from the preview: shows IMAGE_URI upright (IMAGE_URI_ORIENTATION), turns it
 * by quarter turns, and on done writes the result as JPEG to IMAGE_SAVE_PATH and returns
 * RESULT_OK; cancel returns RESULT_CANCELED.
 */
public class ImageEditActivity extends Activity implements View.OnClickListener {

    private ImageView imageView;
    private Bitmap bitmap;
    private String savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ImageEditorResources.Layouts.activity_image_edit);
        imageView = findViewById(ImageEditorResources.ImageEditorIds.edit_image);
        savePath = getIntent().getStringExtra("IMAGE_SAVE_PATH");
        Uri uri = getIntent().getParcelableExtra("IMAGE_URI");
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            LogUtils.logException("ImageEditActivity", "load " + uri, e);
        }
        if (bitmap == null) {
            finish();
            return;
        }
        rotate(getIntent().getIntExtra("IMAGE_URI_ORIENTATION", 0));
        findViewById(ImageEditorResources.ImageEditorIds.edit_cancel).setOnClickListener(this);
        findViewById(ImageEditorResources.ImageEditorIds.edit_rotate).setOnClickListener(this);
        findViewById(ImageEditorResources.ImageEditorIds.edit_done).setOnClickListener(this);
    }

    private void rotate(int degrees) {
        if (degrees % 360 != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        imageView.setImageBitmap(bitmap);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ImageEditorResources.ImageEditorIds.edit_rotate) {
            rotate(90);
        } else if (id == ImageEditorResources.ImageEditorIds.edit_done) {
            try (FileOutputStream out = new FileOutputStream(savePath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
                setResult(RESULT_OK);
            } catch (Exception e) {
                LogUtils.logException("ImageEditActivity", "save " + savePath, e);
                setResult(RESULT_CANCELED);
            }
            finish();
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }
}
