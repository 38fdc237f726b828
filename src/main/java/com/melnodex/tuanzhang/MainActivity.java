package com.melnodex.tuanzhang;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melnodex.tuanzhang.app_main.MelnoDexMainFragment;
import com.melnodex.tuanzhang.base.BaseActivity;

/**
 * The launcher: hosts the main fragment with its three tabs. Back goes to the fragment first
 * (another tab returns home, a second back within 2 s closes); a new intent (Router "MainActivity"
 * with CLEAR_TOP, optionally with "target_index") goes to the fragment too.
 */
public class MainActivity extends BaseActivity {

    private static final String MAIN_FRAGMENT_TAG = "melnodex_main_fragment";

    private MelnoDexMainFragment mainFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_activity);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag(MAIN_FRAGMENT_TAG);
        if (fragment instanceof MelnoDexMainFragment) {
            mainFragment = (MelnoDexMainFragment) fragment;
        } else {
            mainFragment = new MelnoDexMainFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, mainFragment, MAIN_FRAGMENT_TAG)
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (mainFragment != null && mainFragment.isAdded() && mainFragment.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (mainFragment != null && mainFragment.isAdded()) {
            mainFragment.onNewIntent(intent);
        }
    }

    @Override
    public String getPageName() {
        return "MainActivity";
    }
}
