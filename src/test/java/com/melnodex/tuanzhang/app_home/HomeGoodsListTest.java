package com.melnodex.tuanzhang.app_home;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melnodex.tuanzhang.app_home.adapter.HomeFeedAdapter;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeGoodsListTest {
    private static final String GOODS = "/api/jinbao/h5_weak_auth/goods/query_goods_list_by_opt_id_c_v2";
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.home()
                .route("/api/jinbao/h5_weak_auth/goods/query_opt_list", "opt_list")
                .routeWhen(GOODS, "\"pageNum\":2", "goods_page2")
                .start();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
    }

    @Test
    public void firstTabPagesGoodsUnderItsHeaderRowsAndRefreshStartsOver() {
        FragmentActivity activity = Screens.host(new HomeFragment());
        Screens.waitFor(() -> activity.findViewById(R.id.c_home_child_goods_list) != null);
        RecyclerView list = activity.findViewById(R.id.c_home_child_goods_list);
        // favourite price, labels, subsidy strip and CPA banner above the first page of 20 goods
        Screens.waitFor(() -> list.getAdapter().getItemCount() == 4 + 20);
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        assertEquals(HomeFeedAdapter.TYPE_FAVORITE, adapter.getItemViewType(0));
        assertEquals(HomeFeedAdapter.TYPE_LABEL_LIST, adapter.getItemViewType(1));
        assertEquals(HomeFeedAdapter.TYPE_SUBSIDY_LIST, adapter.getItemViewType(2));
        assertEquals(HomeFeedAdapter.TYPE_CPA_BANNER, adapter.getItemViewType(3));

        // reaching the end asks for the next page, once the first load has settled
        Screens.pass(400);
        Screens.layout(list);
        list.scrollBy(0, 1000000);
        Screens.waitFor(() -> adapter.getItemCount() == 4 + 40);

        // pull to refresh starts again from page 1
        Screens.pass(400);
        int asked = api.count(GOODS);
        SmartRefreshLayout refresh = activity.findViewById(R.id.c_home_child_refresh);
        refresh.autoRefresh();
        Screens.waitFor(() -> api.count(GOODS) > asked && adapter.getItemCount() == 4 + 20);
    }
}
