package com.melnodex.tuanzhang.app_personal;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PersonalTabTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = new ApiServer()
                .route("/api/jinbao/utils/get_mp_launch_parameters", "cps_sign")
                .route("/api/jinbao/user/info", "user_info")
                .route("/api/philo/v3/red_dot", "red_dot")
                .route("/api/jinbao/h5_weak_auth/goods/query_goodslist_by_topsales", "rec_goods")
                .start();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
    }

    @Test
    public void personalTabShowsUserOrdersWithRedDotsAndRecommendedGoodsAndAsksToLogIn() {
        FragmentActivity activity = Screens.host(new PersonalFragment());
        RecyclerView list = activity.findViewById(R.id.c_personal_list);
        TextView[] name = new TextView[1];
        Screens.waitFor(() -> {
            Screens.layout(list);
            name[0] = list.findViewById(R.id.c_personal_user_name);
            // user info, order entries and footer rows above the 20 recommended goods
            return list.getAdapter().getItemCount() == 3 + 20 && name[0] != null
                    && "团长小王".contentEquals(name[0].getText());
        });

        // a visitor who has not logged in is asked to
        Screens.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("请先登录", ((TextView) ShadowToast.getLatestToast().getView()).getText().toString());

        // the red dot counts come with their own request, which may answer after the goods
        RecyclerView[] orderList = new RecyclerView[1];
        TextView[] unpaidBadge = new TextView[1];
        Screens.waitFor(() -> {
            Screens.layout(list);
            orderList[0] = list.findViewById(R.id.c_personal_order_icon_list);
            Screens.layout(orderList[0]);
            unpaidBadge[0] = orderList[0].getChildAt(0).findViewById(R.id.c_personal_order_item_badge);
            return unpaidBadge[0].getText().length() > 0;
        });
        RecyclerView orders = orderList[0];
        assertEquals(5, orders.getAdapter().getItemCount());
        assertEquals("3", unpaidBadge[0].getText().toString());
        TextView delivery = orders.getChildAt(2).findViewById(R.id.c_personal_order_item_badge);
        assertEquals("99+", delivery.getText().toString());
        View commentDot = orders.getChildAt(4).findViewById(R.id.c_personal_order_item_badge_red_hot);
        assertEquals(View.VISIBLE, commentDot.getVisibility());
    }
}
