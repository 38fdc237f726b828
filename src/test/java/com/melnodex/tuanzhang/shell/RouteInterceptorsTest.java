package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.base.router.interceptor.OrderRouteInterceptor;
import com.melnodex.tuanzhang.base.router.interceptor.PDDUrlRewriteInterceptor;
import com.valdanor.router.Router;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The global route interceptors that TzApp registers rewrite the page a route opens. */
@RunWith(RobolectricTestRunner.class)
public class RouteInterceptorsTest {

    @BeforeClass
    public static void registerAsTzAppDoes() {
        Router.addGlobalInterceptor(new OrderRouteInterceptor());
        Router.addGlobalInterceptor(new PDDUrlRewriteInterceptor());
    }

    private static Uri open(String url) {
        Application app = RuntimeEnvironment.getApplication();
        Router2.startPage(app, new RouteRequest2("web", null, url));
        Intent intent = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(intent);
        assertTrue(intent.getComponent().getClassName().endsWith(".PageActivity"));
        RouteRequest2 request = intent.getParcelableExtra("RouterParams");
        return Uri.parse(request.getUrl());
    }

    @Test
    public void orderPagesGetTheirFlags() {
        Uri uri = open("https://m.test-pages.example/orders.html?tab=1");
        assertEquals("1", uri.getQueryParameter("_x_order_no_launch"));
        assertEquals("1", uri.getQueryParameter("_x_order_no_guide_download"));
        assertEquals("1", uri.getQueryParameter("_x_no_nav"));
        assertEquals("1", uri.getQueryParameter("tab"));

        Uri other = open("https://m.test-pages.example/goods.html");
        assertEquals(null, other.getQueryParameter("_x_no_nav"));
    }

    @Test
    public void paidGroupPageIsRewrittenToThePayResult() {
        Uri uri = open("https://m.test-pages.example/grp_paid_group.html?order_sn=9");
        assertEquals("/duo_pay_result.html", uri.getPath());
        assertEquals("9", uri.getQueryParameter("order_sn"));
    }
}
