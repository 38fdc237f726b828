package com.valdanor.pinduoduo.supplier;

import android.content.Context;

/**
 * Reads the device's OAID from its vendor's identifier service.
 */
public interface OaidSupplier {
    void init(Context context);

    /**
     * The OAID, or null while it is not known yet.
     */
    String getOaid();

    /**
     * True once the read has ended, with or without a value.
     */
    boolean isFinished();
}
