package com.valdanor.pinduoduo.http.cert;

import java.util.ArrayList;
import java.util.List;

/**
 * The pins shipped with the app, used when the remote list is empty. This build ships none, so the
 * list is empty and no certificate is pinned by it.
 */
public final class LocalCertPinConfig {
    private static final LocalCertPinConfig INSTANCE = new LocalCertPinConfig();

    private LocalCertPinConfig() {
    }

    public static LocalCertPinConfig getInstance() {
        return INSTANCE;
    }

    public List<String> getPinList() {
        return new ArrayList<>();
    }
}
