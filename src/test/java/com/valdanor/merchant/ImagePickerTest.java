package com.valdanor.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valdanor.merchant.image_crop_custom.ImageCropActivity;
import com.valdanor.merchant.image_editor.ImageEditorResources;
import com.valdanor.merchant.image_select.config.CropConfig;
import com.valdanor.merchant.image_select.MultiGraphSelectorNewActivity;
import com.valdanor.merchant.image_select.adapter.MediaAdapter;
import com.valdanor.merchant.image_select.widget.CheckView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    /** The device's media store: two photos in one album. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; id <= 2; id++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    switch (projection[i]) {
                        case MediaStore.MediaColumns._ID: row[i] = (long) id; break;
                        case MediaStore.MediaColumns.MIME_TYPE: row[i] = "image/jpeg"; break;
                        case MediaStore.MediaColumns.SIZE: row[i] = 2048L; break;
                        case MediaStore.MediaColumns.WIDTH: case MediaStore.MediaColumns.HEIGHT: row[i] = 800L; break;
                        case MediaStore.MediaColumns.DATA: row[i] = "/sdcard/DCIM/img" + id + ".jpg"; break;
                        case "bucket_id": row[i] = "camera"; break;
                        case "bucket_display_name": row[i] = "Camera"; break;
                        default: row[i] = null;
                    }
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                File file = File.createTempFile("photo", ".png");
                Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (IOException e) {
                throw new FileNotFoundException(e.toString());
            }
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @After
    public void tearDown() {
        ImageSelectManager.getInstance().clearAll();
    }

    private static void settle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ignored) {
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickingAPhotoReturnsItsUriAndPath() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Intent intent = new Intent().putExtra("MAX_SELECTABLE", 9).putExtra("UPLOAD_TEXT", "上传");
        ActivityController<MultiGraphSelectorNewActivity> controller =
                Robolectric.buildActivity(MultiGraphSelectorNewActivity.class, intent).setup();
        MultiGraphSelectorNewActivity activity = controller.get();
        settle();

        RecyclerView grid = activity.findViewById(ImageEditorResources.ImageEditorIds.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        assertEquals(2, grid.getAdapter().getItemCount());

        ViewGroup firstCell = (ViewGroup) grid.getChildAt(0);
        CheckView badge = (CheckView) firstCell.getChildAt(1);
        badge.performClick();
        settle();
        assertEquals(1, ImageSelectManager.getInstance().getSelectedItems().size());

        activity.findViewById(ImageEditorResources.ImageEditorIds.button_apply).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        ArrayList<Uri> uris = result.getParcelableArrayListExtra("EXTRA_RESULT_SELECTION_URI");
        assertEquals(1, uris.size());
        assertEquals("content://media/external/images/media/1", uris.get(0).toString());
        assertEquals("/sdcard/DCIM/img1.jpg", result.getStringArrayListExtra("EXTRA_RESULT_SELECTION_PATH").get(0));
    }

    /** A grid built without a session tells the limit when a photo is tapped past it. */
    @Test
    public void aGridWithoutASessionShowsTheLimitWhenFull() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ImageSelectManager.getInstance().setMaxCount(1);
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new GridLayoutManager(activity, 4));
        MediaAdapter adapter = new MediaAdapter(activity, grid, null);
        grid.setAdapter(adapter);
        adapter.setCursor(activity.getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{
                MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.ORIENTATION}, null, null, null));
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);

        ((ViewGroup) grid.getChildAt(0)).getChildAt(1).performClick();
        ((ViewGroup) grid.getChildAt(1)).getChildAt(1).performClick();
        settle();
        assertEquals(1, ImageSelectManager.getInstance().getSelectedItems().size());
        assertEquals("最多只能选择1张", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void croppingTheWholeImageReturnsTheOriginal() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        CropConfig config = new CropConfig();
        config.setMode(0);
        Uri source = Uri.parse("content://media/external/images/media/1");
        Intent intent = new Intent().putExtra("KEY_SOURCE_URI", source).putExtra("CROP_IMAGE_CONFIG", config);
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        settle();

        activity.findViewById(ImageEditorResources.ImageEditorIds.crop_confirm).performClick();
        settle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(result.getBooleanExtra("CROP_OUT_ORIGIN_IMAGE", false));
        assertEquals(source, result.getParcelableExtra("EXTRA_RESULT_CROP_URI"));
        assertEquals("/sdcard/DCIM/img1.jpg", result.getStringExtra("EXTRA_RESULT_CROP_PATH"));
    }

    @Test
    public void aFreeCropWithoutSizeLimitsOpensWithAnEmptyHint() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        CropConfig config = new CropConfig();
        config.setMode(2);
        Intent intent = new Intent().putExtra("KEY_SOURCE_URI", Uri.parse("content://media/external/images/media/1"))
                .putExtra("CROP_IMAGE_CONFIG", config);
        ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();

        TextView hint = activity.findViewById(ImageEditorResources.ImageEditorIds.crop_size_hint);
        assertEquals("", hint.getText().toString());
    }
}
