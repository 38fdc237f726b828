package com.melnodex.tuanzhang.network;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.codec.DecodeUtils;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.http.cert.LocalCertPinConfig;
import com.valdanor.pinduoduo.http.cert.RemoteCertPinConfig;

import java.util.ArrayList;
import java.util.List;

import okhttp3.CertificatePinner;

/**
 * Builds the certificate pinner for the API clients. Every host pattern gets every pin, e.g. 4
 * patterns × 13 fallback hashes = 52 entries.
 */
class CertPinnerProvider {
    /**
     * Replaced wholesale when the configured JSON parses. If parsing throws, the previous list
     * stays in effect.
     */
    private static List<String> blackList = new ArrayList<>();
    /**
     * Filled by loadPinList. Its entries go to the builder as given, with no prefix added.
     */
    private static List<String> pinnedCerts = new ArrayList<>();

    private static String[] hostPatterns = new String[]{
            "*.alpha-mall.example",
            "*.beta-mall.example",
            new String(DecodeUtils.decode("Ki5wZGQubmV0")),
            "*.gamma-mall.example"
    };

    // SHA-256 pin hashes used when the configurable pin list is switched off
    private static String[] pinHashes = new String[]{
            "3e9099b5015e8f486c00bcea9d111ee721faba355a89bcf1df69561e3dc6325c",
            "7d05ebb682339f8c9451ee094eebfefa7953a114edb2f44949452fab7d2fc185",
            "7e37cb8b4c47090cab36551ba6f45db840680fba166a952db100717f43053fc2",
            "4348a0e9444c78cb265e058d5e8944b4d84f9662bd26db257f8934a443c70161",
            "cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f",
            "31ad6648f8104138c738f39ea4320133393e3a18cc02296ef97c2ac9ef6731d0",
            "7431e5f4c3c1ce4690774f0b61e05440883ba9a01ed00ba6abd7806ed3b118cf",
            "552f7bdcf1a7af9e6ce672017f4f12abf77240c78e761ac203d1d9d20ac89988",
            "cbb522d7b7f127ad6a0113865bdf1cd4102e7d0759af635a7cf4720dc963c53b",
            "bec94911c2955676db6c0a550986d76e3ba005667c442c9762b4fbb773de228c",
            "179fbc148a3dd00fd24ea13458cc43bfa7f59c8182d783a513f6ebec100c8924",
            "ca42dd41745fd0b81eb902362cf9d8bf719da1bd1b1efc946f5b4c99f42c1b9e",
            "ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99",
    };

    static CertificatePinner buildPinner() {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        // The flag defaults to true, so the configurable list is used unless the experiment turns
        // it off.
        if (AbTestManager.getInstance().isFlowControl("http.new_pin_list_2110", true)) {
            // The black list must load first because loadPinList filters against it.
            loadBlackList();
            loadPinList();
            for (String pattern : hostPatterns) {
                for (String pinHash : pinnedCerts) {
                    builder.add(pattern, pinHash);
                }
            }
            return builder.build();
        } else {
            for (String pattern : hostPatterns) {
                for (String pinHash : pinHashes) {
                    // The fixed hashes are stored bare, so the scheme prefix is added here.
                    builder.add(pattern, "sha256/" + pinHash);
                }
            }
        }
        return builder.build();
    }


    // uses the remote pin list, falls back to the local one, and skips black-listed pins
    private static void loadPinList() {
        // A null or empty remote list falls back to the local list.
        List<String> pinList = RemoteCertPinConfig.getInstance().getPinList();
        if (pinList == null || pinList.isEmpty()) {
            pinList = LocalCertPinConfig.getInstance().getPinList();
        }
        for (String sha : pinList) {
            if (!blackList.contains(sha)) {
                pinnedCerts.add(sha);
            }
        }
    }

    /**
     * Reads the black list as a JSON string list from configuration. On any exception the error is
     * only logged.
     */
    private static void loadBlackList() {
        String value = ConfigManager.getInstance().getConfiguration("http.certificate_sha_black_list", "");
        try {
            blackList = JsonFormatUtils.fromJsonList(value, String.class);
            Logger2.info("Tz.CertificationManager", "Certificate black list: %s", blackList.toString());
        } catch (Exception error) {
            Logger2.error("Tz.CertificationManager", "update Certificate black list error: " + error.getMessage());
        }
    }
}
