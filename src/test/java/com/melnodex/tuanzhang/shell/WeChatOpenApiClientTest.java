package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.melnodex.tuanzhang.EntryActivity;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClientEntryActivity;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.start.EntryActivityTest;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.valdanor.config.ConfigManager;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * WeChatOpenApiClient sends a request and matches WeChat's answer to its callback by transaction;
 * the answer arrives, as from the WeChat app, at the callback activity.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatOpenApiClientTest {

    /** What the WeChat app puts on the intent it sends back to the calling app. */
    public static Intent fromWeChat(Bundle payload, int command) {
        Application app = RuntimeEnvironment.getApplication();
        String content = "weixin://sendresp?appid=wx_test";
        int sdkVersion = 0x27000D00;
        Intent intent = new Intent(app, WeChatOpenApiClientEntryActivity.class);
        intent.putExtras(payload);
        intent.putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        intent.putExtra("_mmessage_content", content);
        intent.putExtra("_mmessage_sdkVersion", sdkVersion);
        intent.putExtra("_mmessage_appPackage", "com.tencent.mm");
        intent.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdkVersion, "com.tencent.mm"));
        intent.putExtra("_wxapi_command_type", command);
        return intent;
    }

    /** The transaction id of the one request waiting for its answer. */
    @SuppressWarnings("unchecked")
    public static String pendingTransaction() throws Exception {
        Field field = WeChatOpenApiClient.class.getDeclaredField("pendingCallbacks");
        field.setAccessible(true);
        Map<String, ?> pending = (Map<String, ?>) field.get(WeChatOpenApiClient.getInstance());
        assertEquals(1, pending.size());
        return pending.keySet().iterator().next();
    }

    @Test
    public void answerReachesTheCallbackOfItsRequest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WeChatOpenApiClient.getInstance().init(app, "wx_test");
        List<BaseResp> answers = new ArrayList<>();
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.transaction = "login";
        WeChatOpenApiClient.getInstance().sendRequest(req, answers::add);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        resp.transaction = "login`-`-`-`" + pendingTransaction();
        Bundle payload = new Bundle();
        resp.toBundle(payload);
        Robolectric.buildActivity(WeChatOpenApiClientEntryActivity.class, fromWeChat(payload, 1)).create();

        assertEquals(1, answers.size());
        SendAuth.Resp got = (SendAuth.Resp) answers.get(0);
        assertEquals("auth-code-1", got.code);
        assertEquals("login", got.transaction);
        assertEquals("com.tencent.mm", WeChatOpenApiClientEntryActivity.sourcePackageName);
    }

    @Test
    public void ddtzopenLinkFromAWeChatMessageIsOpened() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.setApplication(app);
        WeChatOpenApiClient.getInstance().init(app, "wx_test");
        WXMediaMessage message = new WXMediaMessage();
        message.messageExt = "ddtzopen://open?url=https%3A%2F%2Fshop.example.org%2Fa.html";
        ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
        req.message = message;
        Bundle payload = new Bundle();
        req.toBundle(payload);
        Robolectric.buildActivity(WeChatOpenApiClientEntryActivity.class, fromWeChat(payload, 4)).create();

        Intent opened = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(message.messageExt, opened.getDataString());

        // the link's own screen opens the page for a signed-in user
        SessionStore.INSTANCE.setToken("token-1");
        ConfigManager.getInstance().setDelegateClass(EntryActivityTest.RemoteList.class);
        assertEquals(EntryActivity.class.getName(), app.getPackageManager().resolveActivity(opened, 0).activityInfo.name);
        Robolectric.buildActivity(EntryActivity.class, opened).setup();
        RouteRequest2 page = Shadows.shadowOf(app).getNextStartedActivity().getParcelableExtra("RouterParams");
        assertTrue(page.getUrl(), page.getUrl().startsWith("https://shop.example.org/a.html"));
        LoginServiceHelper.logout();
    }
}
