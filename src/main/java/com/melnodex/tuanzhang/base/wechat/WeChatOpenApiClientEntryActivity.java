package com.melnodex.tuanzhang.base.wechat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;

/**
 * The activity WeChat calls back (the manifest's wxapi.WXEntryActivity points here). It hands the
 * intent to WeChatOpenApiClient, remembers which package sent it, and closes.
 */
public class WeChatOpenApiClientEntryActivity extends Activity {
    /** Package of the app that sent the last callback, as the WeChat SDK names it. */
    public static volatile String sourcePackageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
        finish();
    }

    private void handle(Intent intent) {
        if (intent == null) {
            return;
        }
        String source = intent.getStringExtra(ConstantsAPI.APP_PACKAGE);
        if (source != null) {
            sourcePackageName = source;
        }
        WeChatOpenApiClient.getInstance().handleIntent(intent);
    }
}
