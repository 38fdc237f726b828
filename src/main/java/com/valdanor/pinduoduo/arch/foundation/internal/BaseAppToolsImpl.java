package com.valdanor.pinduoduo.arch.foundation.internal;

import android.text.TextUtils;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.concurrent.Valuable;

/**
 * The channel members shared by the AppTools implementations; a subclass sets channelV2.
 */
public abstract class BaseAppToolsImpl implements AppTools {
    private static final String KEY_CHANNEL = "channel";
    private static final String UNKNOWN = "UNKNOWN";

    protected Valuable<String> channelV2;

    @Override
    public Valuable<String> channelV2() {
        return channelV2;
    }

    @Override
    public String channelComposite() {
        String channel = channelV2 == null ? null : channelV2.onErrorReturn(UNKNOWN).get();
        if (TextUtils.isEmpty(channel) || UNKNOWN.equals(channel)) {
            channel = metaData().getString(KEY_CHANNEL, UNKNOWN);
        }
        return channel;
    }
}
