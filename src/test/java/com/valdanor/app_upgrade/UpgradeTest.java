package com.valdanor.app_upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.melnodex.api.IKvService;
import com.melnodex.tuanzhang.base.upgrade.UpgradeHelper;
import com.melnodex.tuanzhang.download.DownloadServiceHelper;
import com.melnodex.tuanzhang.features.Screens;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.app_upgrade.network.ReportEvent;
import com.valdanor.app_upgrade.ui.SolutionActivity;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.config.ConfigService;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;
import com.valdanor.pinduoduo.download.util.Md5Util;
import com.valdanor.pinduoduo.upgrade.UpgradeManager;
import com.valdanor.router.Router;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The upgrade check, dialogs, download and install, against a local upgrade server, started the
 * way the app starts it (UpgradeHelper.initUpgrade) and shown the way its screens show it.
 */
// A sandbox of its own: the file provider keeps the first app's file roots for the whole process.
@Config(instrumentedPackages = {"com.valdanor.app_upgrade.UpgradeTest"})
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    private static final byte[] PICTURE = "upgrade picture".getBytes();

    /** The remote config that names the upgrade picture on the local server. */
    public static class PictureConfig implements ConfigService {
        static String value;

        @Override
        public String getConfiguration(String key, String defaultValue) {
            return "upgrade.upgrade_picture".equals(key) ? value : defaultValue;
        }

        @Override
        public boolean registerListener(String key, ConfigChangeListener listener) {
            return false;
        }
    }

    private final MockWebServer server = new MockWebServer();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile String upgradeJson;
    private byte[] apk;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationProvider.getApplicationContext();
        AppContext.setApplication(app);
        BaseKit.context = app;
        Router.build("KvService").getGlobalService(IKvService.class).init(app);
        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        Foundation.init((msg, e) -> { }, app, () -> "pdd-1");
        DownloadServiceHelper.initDownloadService(app);
        SessionStore.INSTANCE.setPddId("pdd-1");
        // the upgrade singletons start afresh with this test's application
        ReflectionHelpers.setStaticField(UpgradeManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PDDAppUpgradeImpl.class, "instance", null);
        ReflectionHelpers.setStaticField(UpgradeConfig.class, "instance", null);
        PDDAppUpgradeImpl.permissionFlowControl = false;
        UpgradeHelper.INSTANCE.setEnabled(false);
        UpgradeConfig config = UpgradeConfig.getInstance();
        config.setDownloadId("");
        config.setLastAlertTime(0);
        // a picture from before: it no longer matches the config, so the start fetches the new one
        File stale = new File(app.getCacheDir(), "old_picture.png");
        Files.write(stale.toPath(), "old".getBytes());
        config.setPicturePath(stale.getAbsolutePath());

        apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                if (path.equals("/api/app/v1/upgrade/report")) {
                    reports.add(request.getBody().readUtf8());
                    return new MockResponse().setBody("{}");
                } else if (path.equals("/api/app/v1/upgrade")) {
                    return new MockResponse().setBody(upgradeJson);
                } else if (path.equals("/app.apk")) {
                    return new MockResponse().setBody(new Buffer().write(apk));
                } else if (path.endsWith(".png")) {
                    return new MockResponse().setBody(new Buffer().write(PICTURE));
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
        HostConfig.setEnvironment(true, true);
        File picture = new File(app.getCacheDir(), "picture");
        Files.write(picture.toPath(), PICTURE);
        PictureConfig.value = "{\"url\":\"" + server.url("/upgrade_picture.png") + "\",\"md5\":\"" + Md5Util.computeMd5(picture) + "\"}";
        ConfigManager.getInstance().setDelegateClass(PictureConfig.class);
    }

    @After
    public void tearDown() throws Exception {
        PDDAppUpgradeImpl.permissionFlowControl = null;
        ConfigManager.getInstance().setDelegateClass(null);
        System.clearProperty("tz.test.host");
        server.shutdown();
    }

    private String upgrade(String type, String md5, int buildNo, String customProperties) {
        return "{\"build_no\":" + buildNo + ",\"version\":\"2.19.0\",\"internal_no\":5,\"upgrade_type\":\"" + type
                + "\",\"title\":\"New version\",\"tips\":\"Faster pages\",\"alert_period\":0,\"silence\":\"Never\""
                + ",\"customProperties\":\"" + customProperties + "\",\"md5\":\"" + md5 + "\",\"url\":\"" + server.url("/app.apk") + "\"}";
    }

    private String apkMd5() throws Exception {
        File file = new File(app.getCacheDir(), "expected.apk");
        Files.write(file.toPath(), apk);
        return Md5Util.computeMd5(file);
    }

    /** Starts the upgrade as the app does, on a screen that offers itself for the dialog as it resumes. */
    private Dialog startAndShow(Activity activity) {
        UpgradeHelper.initUpgrade(app);
        UpgradeManager.getInstance(activity).tryShowUpgrade(activity, null);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private boolean reported(ReportEvent event) {
        for (String report : reports) {
            if (report.contains("\"code\":\"" + event.code + "\"")) return true;
        }
        return false;
    }

    @Test
    public void optionalUpgradeIsShownDownloadedCheckedAndInstalled() throws Exception {
        upgradeJson = upgrade("Optional", apkMd5(), 2, "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = startAndShow(activity);

        assertTrue(dialog.isShowing());
        assertEquals("New version", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        assertEquals("Faster pages", ((TextView) dialog.findViewById(R.id.description)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.close).getVisibility());
        assertTrue(shadowOf(dialog).isCancelable());
        // the dialog's new picture came down and passed its md5 check
        File picture = new File(app.getFilesDir(), "upgrade_picture.png");
        Screens.waitFor(() -> picture.getAbsolutePath().equals(UpgradeConfig.getInstance().getPicturePath()));
        assertArrayEquals(PICTURE, Files.readAllBytes(picture.toPath()));

        dialog.findViewById(R.id.actionButton).performClick();
        assertFalse(dialog.isShowing());
        Screens.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(app.getPackageName() + ".tz.fileProvider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Screens.waitFor(() -> reported(ReportEvent.DownloadOk) && reported(ReportEvent.InstallBegin));
    }

    @Test
    public void forcedUpgradeStaysAndAPackageOfAnotherMd5IsNotInstalled() throws Exception {
        upgradeJson = upgrade("Force", "0123456789ABCDEF0123456789ABCDEF", 2, "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = startAndShow(activity);

        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.close).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.findViewById(R.id.actionButton).performClick();
        assertTrue(dialog.isShowing());
        Screens.waitFor(() -> reported(ReportEvent.DownloadOk));
        Screens.pass(500);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(reported(ReportEvent.InstallBegin));
    }

    @Test
    public void checkByHandFromTheWebPageAndTheLatestVersion() throws Exception {
        upgradeJson = upgrade("Optional", apkMd5(), 2, "{}");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        startAndShow(activity).dismiss();
        // a check result with custom properties lets the page's updateNewVersion check by hand
        assertTrue(UpgradeHelper.INSTANCE.getEnabled());

        UpgradeHelper.INSTANCE.showUpgrade(activity);
        Screens.waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());

        upgradeJson = upgrade("Optional", apkMd5(), 0, "{}");
        UpgradeHelper.INSTANCE.showUpgrade(activity);
        Screens.waitFor(() -> activity.getString(R.string.upgrade_already_latest).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void installSolutionOpensTheHelpPageAndItsPermissionSetting() throws Exception {
        PDDAppUpgradeImpl.permissionFlowControl = true;
        upgradeJson = upgrade("Optional", apkMd5(), 2, "");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Dialog dialog = startAndShow(activity);

        dialog.findViewById(R.id.installSolution).performClick();
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(SolutionActivity.class.getName(), help.getComponent().getClassName());
        SolutionActivity solution = Robolectric.buildActivity(SolutionActivity.class, help).setup().get();
        ArrayList<View> found = new ArrayList<>();
        solution.getWindow().getDecorView().findViewsWithText(found, "开启安装未知应用权限", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent settings = shadowOf(solution).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
    }
}
