package com.valdanor.report.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.util.Base64;

import androidx.appcompat.app.AlertDialog;

import com.melnodex.api.KvHelper;
import com.melnodex.tuanzhang.MainActivity;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.crash.core.CrashProcessor;
import com.valdanor.pinduoduo.apm.crash.service.CrashReportIntentService;
import com.valdanor.pinduoduo.apm.crash.util.CrashFiles;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

/**
 * Crash reporting as TzApp sets it up once the user agrees on the launcher: an uncaught exception
 * is caught by the app's handler, saved as a crash file and uploaded by the report service to the
 * report URL of the remote config; the exit of the last process is reported as a metric on the
 * next launch.
 */
// A sandbox of its own: each test's launch is one without consent, so no earlier test's agreement
// may carry over; the tests withdraw theirs at the end.
@Config(instrumentedPackages = {"com.valdanor.report.crash"})
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    static String reportUrl;
    private final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
        ConfigManager.getInstance().setDelegateClass(null);
        System.clearProperty("tz.test.host");
        withdrawConsent();
    }

    /** The user agrees on a launch without consent; TzApp then starts the crash reporter. */
    private static void agreeOnTheLauncher(Application app) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void withdrawConsent() {
        KvHelper.createKv("tzInit", true).remove("KV_HAS_PROTOCOL_SHOWN");
    }

    /** The remote config's APM_PMM.url_config, pointing the crash reports at the local server. */
    public static class UrlConfigService implements ConfigService {
        @Override
        public String getConfiguration(String group, String key) {
            return "APM_PMM.url_config".equals(group)
                    ? "{\"releaseDemetonUrl\":\"" + reportUrl + "\",\"nonReleaseDemetonUrl\":\"" + reportUrl + "\"}" : key;
        }

        @Override
        public boolean registerListener(String group, ConfigChangeListener listener) {
            return false;
        }
    }

    @Test
    public void uncaughtExceptionIsCaughtSavedAndReported() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(200);
            }
        });
        server.start();
        reportUrl = server.url("/cmt/j.webp").toString();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        ConfigManager.getInstance().setDelegateClass(UrlConfigService.class);

        Application app = RuntimeEnvironment.getApplication();
        final List<Throwable> passedOn = new CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        agreeOnTheLauncher(app);

        Thread crasher = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        }, "crasher");
        crasher.start();
        crasher.join();

        assertEquals("boom in worker", passedOn.get(0).getMessage());
        File[] crashFiles = CrashFiles.getCrashReportDir().listFiles((dir, name) -> name.endsWith(".pddcrash"));
        assertEquals(1, crashFiles.length);

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(CrashReportIntentService.class.getName(), started.getComponent().getClassName());
        // On the phone the service runs in a process of its own (":report") and ends it once the
        // report is sent; here that process is this JVM, which SensitiveApiGuard lets it end only
        // with consent.
        withdrawConsent();
        Robolectric.buildService(CrashReportIntentService.class, started).create().startCommand(0, 1);

        RecordedRequest request = null;
        for (int i = 0; i < 100 && request == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecordedRequest next = server.takeRequest(100, TimeUnit.MILLISECONDS);
            if (next != null && next.getPath().startsWith("/cmt/j.webp")) {
                request = next;
            }
        }
        server.shutdown();
        assertNotNull(request);
        byte[] body = Base64.decode(request.getBody().readUtf8(), Base64.NO_WRAP);
        String report = new String(readAll(new GZIPInputStream(new ByteArrayInputStream(body))), StandardCharsets.UTF_8);
        assertTrue(report.contains("JAVA_CRASH"));
        assertTrue(report.contains("boom in worker"));
    }

    @Test
    public void exitOfTheLastProcessIsReportedOnTheNextLaunch() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(200);
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());

        Application app = RuntimeEnvironment.getApplication();
        // the first launch, where the user agrees, records its pid; that process then ends in a crash
        ShadowProcess.setPid(4321);
        agreeOnTheLauncher(app);
        for (int i = 0; i < 100 && PapmCore.getInstance().getDefaultPrefs().getInt("last_process_pid", 0) != Process.myPid(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(Process.myPid()).setProcessName(app.getPackageName())
                .setReason(ApplicationExitInfo.REASON_CRASH).setDescription("crash").build());

        // the next launch: TzApp starts again, now with consent
        app.onCreate();

        String exitReport = null;
        for (int i = 0; i < 100 && exitReport == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecordedRequest next = server.takeRequest(100, TimeUnit.MILLISECONDS);
            if (next != null && next.getPath().equals("/api/cmt/zeus")) {
                String metrics = new String(readAll(new GZIPInputStream(next.getBody().inputStream())), StandardCharsets.ISO_8859_1);
                if (metrics.contains("70058")) {
                    exitReport = metrics;
                }
            }
        }
        server.shutdown();
        assertNotNull(exitReport);
        assertTrue(exitReport.contains("reason"));
    }

    @Test
    public void nativeCrashReportKeepsEveryOtherThread() throws Exception {
        agreeOnTheLauncher(RuntimeEnvironment.getApplication());
        String sep = "--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---\n";
        String tombstone = "App version: '1.0#100#dev-1'\n"
                + "pid: 100, tid: 101, name: main  >>> com.x <<<\n"
                + "backtrace:\n#00 pc 00001000  /system/lib/libc.so (abort+8)\n\n"
                + "other threads:\n"
                + sep + "pid: 100, tid: 102, name: worker-a  >>> com.x <<<\nbacktrace:\n#00 pc 00002000  /system/lib/libc.so (read+8)\n\n"
                + sep + "pid: 100, tid: 103, name: worker-b  >>> com.x <<<\nbacktrace:\n#00 pc 00003000  /system/lib/libc.so (write+8)\n\n";
        CrashProcessor.onNativeCrashHappened(null, tombstone, null, true, false);

        File[] crashFiles = CrashFiles.getCrashReportDir().listFiles((dir, name) -> name.startsWith("native_"));
        String report = new String(readAll(new java.io.FileInputStream(crashFiles[0])), StandardCharsets.UTF_8);
        assertTrue(report.contains("worker-a"));
        assertTrue(report.contains("worker-b"));
    }

    private static byte[] readAll(java.io.InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }
}
