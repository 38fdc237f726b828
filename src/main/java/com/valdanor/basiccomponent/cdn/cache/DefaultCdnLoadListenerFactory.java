/*
 * Creates one CdnLoadListener per load, each sharing this factory's business type and process, and
 * numbers loads itself when the caller passes -1.
 */
package com.valdanor.basiccomponent.cdn.cache;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

/**
 * <p>创建CdnLoadListener的工厂。</p>
 *
 */
public class DefaultCdnLoadListenerFactory implements CdnLoadListener.CdnLoadListenerFactory {

    /**
     * businessType represent image or iris or config and so on
     */
    private final String businessType;

    /**
     * Starts at 0; getAndIncrement is atomic, so concurrent create calls get distinct ids 0, 1, 2
     * and so on.
     */
    final AtomicLong loadIdCounter = new AtomicLong(0);

    private final String process;

    public DefaultCdnLoadListenerFactory(String businessType, String process) {
        this.businessType = businessType;
        this.process = process;
        // The fields are assigned before this check, but throwing here means the factory is never
        // returned.
        if (TextUtils.isEmpty(businessType)) {
            throw new IllegalArgumentException("businessType represent image or iris or config and so on, can't be empty");
        }
    }

    @Override
    public CdnLoadListener create(long loadId) {
        // Only exactly -1 draws from the counter; any other value, including other negatives, is
        // used as it is.
        if (loadId == -1) {
            loadId = loadIdCounter.getAndIncrement();
        }
        return new CdnLoadListener(loadId, businessType, process);
    }

}
