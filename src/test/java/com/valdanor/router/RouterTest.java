package com.valdanor.router;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.util.TypedValue;

import com.melnodex.api.IKvService;
import com.melnodex.tuanzhang.app.KvServiceImpl;
import com.melnodex.tuanzhang.app_login.R;
import com.melnodex.tuanzhang.app_login.activity.WeChatLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouterTest {

    @Test
    public void aRouteOpensItsPageWithTheThemeAndANamedServiceResolvesToItsClass() {
        Application app = RuntimeEnvironment.getApplication();
        // The app's first step: the key-value service by name, set up with the application.
        IKvService kv = Router.build("KvService").getGlobalService(IKvService.class);
        assertTrue(kv instanceof KvServiceImpl);
        assertSame(kv, Router.build("KvService").getGlobalService(IKvService.class));
        kv.init(app);

        assertTrue(Router.build("WeChatLoginActivity").go(app));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WeChatLoginActivity.class.getName(), started.getComponent().getClassName());

        WeChatLoginActivity page = Robolectric.buildActivity(WeChatLoginActivity.class, started).setup().get();
        TypedValue primary = new TypedValue();
        assertTrue(page.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true));
        assertNotNull(page.findViewById(R.id.wechat_login_btn));
    }
}
