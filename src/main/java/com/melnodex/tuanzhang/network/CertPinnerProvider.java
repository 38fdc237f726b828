/*
 * Builds the OkHttp certificate pinner for the API clients, pinning every host pattern to every
 * hash in the active list. A flow-control flag, default true, selects the configurable list. That
 * list is the remote pins, or the local ones when the remote list is null or empty, minus any hash
 * on a black list read from configuration. With the flag off, the built-in hashes are used
 * instead, each with the sha256/ prefix added.
 */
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

class CertPinnerProvider {
    private static List<String> blackList = new ArrayList<>();
    private static List<String> pinnedCerts = new ArrayList<>();

    private static String[] hostPatterns = new String[]{
            "*.alpha-mall.example",
            "*.beta-mall.example",
            new String(DecodeUtils.decode("Ki5wZGQubmV0")),
            "*.gamma-mall.example"
    };

    // SHA-256 pin hashes used when the configurable pin list is switched off: the base64 hashes of
    // the public keys of DigiCert and GlobalSign root certificates, the form the pinner compares
    private static String[] pinHashes = new String[]{
            "I/Lt/z7ekCWanjD0Cvj5EqXls2lOaThEA0H2Bg4BT/o=",
            "8ca6Zwz8iOTfUpc8rkIPCgid1HQUT+WAbEIAZOFZEik=",
            "Fe7TOVlLME+M+Ee0dzcdjW/sYfTbKwGvWJ58U7Ncrkw=",
            "r/mIkG3eEpVdm+u/ko/cwxzOMo1bk4TyHIlByibiA5E=",
            "i7WTqTvh0OioIruIfFR4kMPnBqrS2rdiVPl/s2uC/CY=",
            "uUwZgwDOxcBXrQcntwu+kYFpkiVkOaezL0WYEZ3anJc=",
            "WoiWRyIOVNa9ihaBciRSC7XHjliYS9VwUGOIud4PB18=",
            "Wd8xe/qfTwq3ylFNd3IpaqLHZbh2ZNCLluVzmeNkcpw=",
            "cGuxAXyFXFkWm61cF4HPWX8S0srS9j0aSqN0k4AP+4A=",
            "CLOmM1/OXvSPjw5UOYbAf9GKOxImEp9hhku9W90fHMk=",
            "fg6tdrtoGdwvVFEahDVPboswe53YIFjqbABPAdndpd8=",
            "iie1VXtL7HzAMF+/PVPR9xzT80kQxdZeJ+zduCB3uj0=",
            "K87oWBWM9UZfyddvDfoxL+8lpNyoUB2ptGtn0fv6G2Q=",
    };

    static CertificatePinner buildPinner() {
        CertificatePinner.Builder builder = new CertificatePinner.Builder();
        // Configured pins are added as they are, so each entry must already carry its algorithm
        // prefix, which OkHttp requires. The built-in hashes below get that prefix added in code.
        if (AbTestManager.getInstance().isFlowControl("http.new_pin_list_2110", true)) {
            // The black list must be loaded first, because loadPinList filters against it.
            loadBlackList();
            loadPinList();
            for (String pattern : hostPatterns) {
                for (String pinHash : pinnedCerts) {
                    builder.add(pattern, pinHash);
                }
            }
            return builder.build();
        } else {
            // With 4 patterns and 13 built-in hashes, this adds 52 pins.
            for (String pattern : hostPatterns) {
                for (String pinHash : pinHashes) {
                    builder.add(pattern, "sha256/" + pinHash);
                }
            }
        }
        return builder.build();
    }


    // uses the remote pin list, falls back to the local one, and skips black-listed pins
    private static void loadPinList() {
        List<String> pinList = RemoteCertPinConfig.getInstance().getPinList();
        if (pinList == null || pinList.isEmpty()) {
            pinList = LocalCertPinConfig.getInstance().getPinList();
        }
        for (String sha : pinList) {
            // Matching is exact string equality, so a black-listed entry must match the pin text
            // character for character, prefix included.
            if (!blackList.contains(sha)) {
                pinnedCerts.add(sha);
            }
        }
    }

    private static void loadBlackList() {
        String value = ConfigManager.getInstance().getConfiguration("http.certificate_sha_black_list", "");
        try {
            // A parse failure skips this assignment and lands in the catch, which logs the error
            // and leaves the previous list, at first empty, in place.
            blackList = JsonFormatUtils.fromJsonList(value, String.class);
            Logger2.info("Tz.CertificationManager", "Certificate black list: %s", blackList.toString());
        } catch (Exception error) {
            Logger2.error("Tz.CertificationManager", "update Certificate black list error: " + error.getMessage());
        }
    }
}
