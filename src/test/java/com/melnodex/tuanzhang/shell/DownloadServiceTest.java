package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.widget.TextView;

import com.melnodex.api.DownloadCallback;
import com.melnodex.api.IDownloadService;
import com.melnodex.api.IKvService;
import com.melnodex.tuanzhang.R;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/** DownloadService saves a batch of media with its progress dialog, against a local server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    /** The remote config setting that points the dialog's tracking at this machine. */
    public static class LocalTracking implements ConfigService {
        static String trackUrl;

        @Override
        public String getConfiguration(String group, String key) {
            return group.startsWith("track.") ? trackUrl : key;
        }

        @Override
        public boolean registerListener(String group, ConfigChangeListener listener) {
            return false;
        }
    }

    @Test
    public void mediaIsSavedWithProgressAndTheDialogMovesOn() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return request.getPath().startsWith("/media/")
                        ? new MockResponse().setBody("picture bytes") : new MockResponse();
            }
        });
        server.start();
        LocalTracking.trackUrl = server.url("/d.gif").toString();
        ConfigManager.getInstance().setDelegateClass(LocalTracking.class);
        try {
            Application app = RuntimeEnvironment.getApplication();
            AppContext.setApplication(app);
            Router.build("KvService").getGlobalService(IKvService.class).init(app);
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            activity.setTheme(R.style.AppTheme);
            IDownloadService service = Router.build("DownloadService").getGlobalService(IDownloadService.class);
            service.initDownloadService(app);

            String url = server.url("/media/a.jpg").toString();
            File saveDir = new File(app.getFilesDir(), "album");
            List<String> progress = new ArrayList<>();
            List<List<String>> result = new ArrayList<>();
            CountDownLatch done = new CountDownLatch(1);
            service.downloadMediaWithDialog(activity, saveDir.getAbsolutePath(), Collections.singletonList(url), new DownloadCallback() {
                @Override
                public void onProgress(String jobId, String u, String filePath, int current, int total) {
                    progress.add(current + "/" + total);
                }

                @Override
                public void onCompleted(String u, List<String> successList, List<String> failureList) {
                    result.add(successList);
                    result.add(failureList);
                    done.countDown();
                }

                @Override
                public void onShareClick() {
                }
            });
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());

            long end = System.currentTimeMillis() + 15000;
            while (done.getCount() > 0 && System.currentTimeMillis() < end) {
                ShadowLooper.idleMainLooper();
                done.await(20, TimeUnit.MILLISECONDS);
            }
            ShadowLooper.idleMainLooper();
            assertEquals(0, done.getCount());
            assertEquals(Collections.singletonList(url), result.get(0));
            assertTrue(result.get(1).isEmpty());
            assertTrue(progress.contains("1/1"));
            File[] files = saveDir.listFiles();
            assertEquals(1, files.length);
            assertEquals("picture bytes", new String(Files.readAllBytes(files[0].toPath())));
            assertEquals(activity.getString(R.string.download_sharing_title),
                    ((TextView) dialog.findViewById(R.id.download_title_text)).getText().toString());
        } finally {
            ConfigManager.getInstance().setDelegateClass(null);
            server.shutdown();
        }
    }
}
