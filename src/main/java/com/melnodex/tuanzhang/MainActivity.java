package com.melnodex.tuanzhang;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.app_main.MelnoDexMainFragment;
import com.melnodex.tuanzhang.base.BaseActivity;
import com.melnodex.tuanzhang.base.config.ProtocolUrls;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.base.router.Router2;

/**
 * The launcher: hosts the main fragment with its three tabs. Back goes to the fragment first
 * (another tab returns home, a second back within 2 s closes); a new intent (Router "MainActivity"
 * with CLEAR_TOP, optionally with "target_index") goes to the fragment too. A launch without the
 * user's consent asks for it first.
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
        if (!UserProtocolHelper.isUserAgreed()) {
            askConsent();
        }
    }

    /** Agree starts the set-up TzApp keeps for an agreed user; decline closes the screen. */
    private void askConsent() {
        SpannableStringBuilder message = new SpannableStringBuilder(getString(R.string.consent_message));
        appendLink(message, R.string.app_login_applicable_protocol, ProtocolUrls.getApplicableProtocolUrl());
        appendLink(message, R.string.app_login_privacy_protocol, ProtocolUrls.getPrivacyProtocolUrl());
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_agree, (d, which) -> {
                    UserProtocolHelper.userAgree();
                    ((TzApp) getApplication()).onUserAgreed();
                })
                .setNegativeButton(R.string.consent_decline, (d, which) -> finish())
                .show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** The protocol's name, opening its page in the web container as the login screen does. */
    private void appendLink(SpannableStringBuilder message, int name, String url) {
        int start = message.length();
        message.append(getString(name));
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Router2.startPage(MainActivity.this, new RouteRequest2("web", null, url));
            }
        }, start, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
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
