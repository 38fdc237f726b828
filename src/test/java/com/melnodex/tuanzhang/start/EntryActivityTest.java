package com.melnodex.tuanzhang.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.melnodex.tuanzhang.EntryActivity;
import com.melnodex.tuanzhang.MainActivity;
import com.melnodex.tuanzhang.PageActivity;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.config.ConfigManager;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Deep links through EntryActivity: the white list, the remote list, and the login state. */
@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {
    private final Application app = ApplicationProvider.getApplicationContext();

    @Before
    public void loggedOut() {
        LoginServiceHelper.logout();
    }

    private Intent open(Intent link) {
        Robolectric.buildActivity(EntryActivity.class, link).setup();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void loggedInALinkToAListedHostOpensItsPageAndIsTracked() throws Exception {
        // the remote config points the event tracker at this machine
        ApiServer api = new ApiServer().start();
        SessionStore.INSTANCE.setToken("token-1");
        String url = "https://jinbao.pinduoduo.com/goods.html?id=7";
        Intent started = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("pddjinbao://jinbaoweb.com?url=" + Uri.encode(url))));
        assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
        RouteRequest2 request = started.getParcelableExtra("RouterParams");
        assertTrue(request.getUrl(), request.getUrl().startsWith(url));

        // ddtzopen carries the target in the openUrl extra; the remote list adds hosts
        ConfigManager.getInstance().setDelegateClass(RemoteList.class);
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ddtzopen://open"));
        link.putExtra("openUrl", "https://shop.example.org/a");
        started = open(link);
        assertTrue(((RouteRequest2) started.getParcelableExtra("RouterParams")).getUrl().startsWith("https://shop.example.org/a"));
        Screens.waitFor(() -> api.find("/d.gif") != null);
        assertTrue(api.find("/d.gif").getBody().readUtf8().contains("op=track+entry+url"));
        api.stop();
    }

    @Test
    public void loggedOutTheTaskRootOpensTheMainScreenAndAnUnlistedHostNothing() {
        Intent started = open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("pddjinbao://jinbaoweb.com?url=" + Uri.encode("https://pinduoduo.com/x"))));
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        SessionStore.INSTANCE.setToken("token-1");
        assertNull(open(new Intent(Intent.ACTION_VIEW,
                Uri.parse("pddjinbao://jinbaoweb.com?url=" + Uri.encode("https://a.pinduoduo.com/x")))));
    }

    /** Remote config whose entry white list holds one more host. */
    public static class RemoteList extends ApiServer.LocalConfig {
        @Override
        public String getConfiguration(String group, String key) {
            return "entry.domain_white_list".equals(group) ? "[\"shop.example.org\"]" : key;
        }
    }
}
