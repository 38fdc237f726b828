/*
 * Supplies what NovaWrapper needs from the app: an application context, the default shard and
 * setup config that init reads, a hook to load a native library by name, and a sink for profile
 * reports built from tag, field and numeric maps.
 */
package com.valdanor.basiccomponent.nova;

import android.content.Context;

import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;

import java.util.Map;

public interface NovaDelegate {
    Context getApplicationContext();

    StShardInfo getCurrentDefaultStShardInfo();

    StNovaSetupConfig getNovaConfig();

    boolean loadSo(String soName);

    void ReportNovaProfile(int groupId, Map<String, String> tags, Map<String, String> fields, Map<String, Long> values);
}
