/*
 * An activity that shows nothing: on creation it finishes itself, then asks SensitiveApiGuard to
 * exit the runtime with status 0.
 */
package com.valdanor.pinduoduo.apm.crash.activity;

import android.app.Activity;
import android.os.Bundle;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
        // 结束当前进程
        SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 0);
    }
}
