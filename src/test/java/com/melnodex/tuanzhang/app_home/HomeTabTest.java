package com.melnodex.tuanzhang.app_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.melnodex.tuanzhang.features.ApiServer;
import com.melnodex.tuanzhang.features.Screens;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTabTest {
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        api = ApiServer.home().start();
    }

    @After
    public void tearDown() throws Exception {
        api.stop();
    }

    @Test
    public void homeShowsTheTopKeywordAndOneTabPerShownCategory() {
        api.route("/api/jinbao/h5_weak_auth/goods/query_opt_list", "opt_list");
        FragmentActivity activity = Screens.host(new HomeFragment());
        TabLayout tabs = activity.findViewById(R.id.c_home_top_tab);
        TextView keyword = activity.findViewById(R.id.c_home_search_entrance_title);
        Screens.waitFor(() -> tabs.getTabCount() == 2 && "蓝牙耳机".contentEquals(keyword.getText()));

        // the hidden category 590 and the one without a name get no tab
        TextView first = tabs.getTabAt(0).getCustomView().findViewById(R.id.c_home_tab_title);
        TextView second = tabs.getTabAt(1).getCustomView().findViewById(R.id.c_home_tab_title);
        assertEquals("精选", first.getText().toString());
        assertEquals("女装", second.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.c_home_no_network).getVisibility());
    }

    @Test
    public void withoutTheCategoryListTheBlankPageShowsAndRetryLoadsIt() {
        FragmentActivity activity = Screens.host(new HomeFragment());
        View blank = activity.findViewById(R.id.c_home_no_network);
        Screens.waitFor(() -> blank.getVisibility() == View.VISIBLE);

        api.route("/api/jinbao/h5_weak_auth/goods/query_opt_list", "opt_list");
        TabLayout tabs = activity.findViewById(R.id.c_home_top_tab);
        Screens.childOfType((android.view.ViewGroup) blank, android.widget.Button.class).performClick();
        Screens.waitFor(() -> tabs.getTabCount() == 2);
        assertEquals(View.GONE, blank.getVisibility());
    }
}
