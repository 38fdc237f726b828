package com.valdanor.pinduoduo.http.cert;

import com.valdanor.config.ConfigManager;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Certificate pins ("sha256/..." strings) from the remote config key http.certificate_pin_list, a
 * JSON string list; empty when the key is absent or unreadable.
 */
public final class RemoteCertPinConfig {
    private static final RemoteCertPinConfig INSTANCE = new RemoteCertPinConfig();

    private RemoteCertPinConfig() {
    }

    public static RemoteCertPinConfig getInstance() {
        return INSTANCE;
    }

    public List<String> getPinList() {
        String value = ConfigManager.getInstance().getConfiguration("http.certificate_pin_list", "");
        try {
            List<String> pins = JsonFormatUtils.fromJsonList(value, String.class);
            return pins == null ? new ArrayList<>() : pins;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }
}
