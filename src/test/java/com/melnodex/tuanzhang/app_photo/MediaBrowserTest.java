package com.melnodex.tuanzhang.app_photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.melnodex.tuanzhang.base.mediabrowser.MediaData;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.features.Screens;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The "media_browser" route: the browser pages through the images it is given with an "i/n"
 * indicator, saves the shown image to the album and closes with its button.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaBrowserTest {

    @Test
    public void pagesThroughImagesSavesOneAndCloses() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        ArrayList<MediaData> media = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            File image = new File(app.getCacheDir(), "browser" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(image)) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            media.add(new MediaData(image.getAbsolutePath(), image.getAbsolutePath(), false));
        }
        Bundle params = new Bundle();
        params.putParcelableArrayList("MEDIA_LIST", media);
        params.putInt("POSITION", 1);
        Bundle arguments = new Bundle();
        arguments.putParcelable("RouterParams", new RouteRequest2("media_browser", params));

        Fragment browser = (Fragment) Router.build("media_browser").getFragment(app);
        browser.setArguments(arguments);
        FragmentActivity activity = Screens.host(browser);
        View root = browser.getView();
        TextView indicator = root.findViewById(PhotoResources.PhotoIds.indicator);
        RecyclerView pages = root.findViewById(PhotoResources.PhotoIds.list);
        assertEquals("2/3", indicator.getText().toString());
        assertEquals(3, pages.getAdapter().getItemCount());

        root.findViewById(PhotoResources.PhotoIds.save).performClick();
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "tuanzhang");
        Screens.waitFor(() -> ShadowToast.shownToastCount() == 1);
        String[] saved = album.list();
        assertEquals(1, saved.length);
        assertTrue(saved[0].endsWith(".jpg"));

        root.findViewById(PhotoResources.PhotoIds.close).performClick();
        Screens.pass(100);
        assertTrue(activity.isFinishing());
        // The save shows a toast; leaves no two-second gap behind for the next test's toast.
        Thread.sleep(2100);
    }

    @Test
    public void anEmptyMediaListOpensWithoutPages() {
        Application app = ApplicationProvider.getApplicationContext();
        Bundle params = new Bundle();
        params.putParcelableArrayList("MEDIA_LIST", new ArrayList<MediaData>());
        Bundle arguments = new Bundle();
        arguments.putParcelable("RouterParams", new RouteRequest2("media_browser", params));

        Fragment browser = (Fragment) Router.build("media_browser").getFragment(app);
        browser.setArguments(arguments);
        Screens.host(browser);
        RecyclerView pages = browser.getView().findViewById(PhotoResources.PhotoIds.list);
        assertEquals(0, pages.getAdapter().getItemCount());
    }
}
