package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.net.Uri;
import android.os.Bundle;

import com.melnodex.api.IKvService;
import com.melnodex.tuanzhang.base.cpssign.CpsSignManager;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.router.interceptor.CpsSignInterceptor;
import com.melnodex.tuanzhang.base.router.interceptor.OrderRouteInterceptor;
import com.melnodex.tuanzhang.base.router.interceptor.PDDUrlRewriteInterceptor;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.valdanor.router.RouteInterceptor;
import com.valdanor.router.RouteRequest;
import com.valdanor.router.Router;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * The route interceptors TzApp registers, run over a page request the way the router hands it to
 * them: the RouterParams in the route's extras.
 */
// A sandbox of its own: after an earlier test's consent TzApp's start reports to this server too
// (crash and APM start-up, remote config), which would take the reply queued here.
@Config(instrumentedPackages = {"com.melnodex.tuanzhang.shell.RouteInterceptorsTest"})
@RunWith(RobolectricTestRunner.class)
public class RouteInterceptorsTest {

    private static final List<RouteInterceptor> GLOBAL = Arrays.asList(
            new OrderRouteInterceptor(), new CpsSignInterceptor(), new PDDUrlRewriteInterceptor());

    private static Uri route(String type, String url) {
        Bundle extras = new Bundle();
        extras.putParcelable("RouterParams", new RouteRequest2(type, null, url));
        RouteRequest request = new RouteRequest("PageActivity");
        request.setExtras(extras);
        for (RouteInterceptor interceptor : GLOBAL) {
            assertFalse(interceptor.intercept(RuntimeEnvironment.getApplication(), request));
        }
        RouteRequest2 params = request.getExtras().getParcelable("RouterParams");
        return Uri.parse(params.getUrl());
    }

    @Test
    public void orderPagesGetTheirFlagsAndOthersDoNot() {
        Uri uri = route("web", "https://m.test-pages.example/orders.html?tab=1");
        assertEquals("1", uri.getQueryParameter("_x_order_no_launch"));
        assertEquals("1", uri.getQueryParameter("_x_order_no_guide_download"));
        assertEquals("1", uri.getQueryParameter("_x_no_nav"));
        assertEquals("1", uri.getQueryParameter("tab"));
        assertNull(route("web", "https://m.test-pages.example/goods.html").getQueryParameter("_x_no_nav"));
    }

    @Test
    public void paidGroupPageIsRewrittenOnWebRoutesOnly() {
        Uri uri = route("web", "https://m.test-pages.example/grp_paid_group.html?order_sn=9");
        assertEquals("/duo_pay_result.html", uri.getPath());
        assertEquals("9", uri.getQueryParameter("order_sn"));
        assertEquals("/grp_paid_group.html", route("share", "https://m.test-pages.example/grp_paid_group.html").getPath());
    }

    @Test
    public void webRoutesGetTheCpsSignOnceItIsFetched() throws Exception {
        MockWebServer server = new MockWebServer();
        // the start's own requests (remote config) reach this host too: only the sign request gets the sign
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return "/api/jinbao/utils/get_mp_launch_parameters".equals(request.getPath())
                        ? new MockResponse().setBody("{\"success\":true,\"result\":{\"cpsSign\":\"S2\",\"pid\":\"P2\",\"duoId\":5,\"authDuoId\":\"A2\",\"zsDuoId\":\"Z2\"}}")
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        try {
            System.setProperty("tz.test.host", "127.0.0.1:" + server.getPort());
            HostConfig.setEnvironment(true, true);
            Router.build("KvService").getGlobalService(IKvService.class).init(RuntimeEnvironment.getApplication());
            BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) -> CpsSignManager.INSTANCE.updateCpsSign(continuation));
        } finally {
            server.shutdown();
            System.clearProperty("tz.test.host");
        }
        Uri uri = route("web", "https://m.test-pages.example/goods.html");
        assertEquals("P2", uri.getQueryParameter("pid"));
        assertEquals("S2", uri.getQueryParameter("cpsSign"));
        assertEquals("5", uri.getQueryParameter("duo_id"));
        assertEquals("Z2", uri.getQueryParameter("zs_duo_id"));
        assertEquals("2", uri.getQueryParameter("melnodex_type"));

        Uri signed = route("web", "https://m.test-pages.example/goods.html?cpsSign=own");
        assertEquals("own", signed.getQueryParameter("cpsSign"));
        assertNull(signed.getQueryParameter("pid"));
    }
}
