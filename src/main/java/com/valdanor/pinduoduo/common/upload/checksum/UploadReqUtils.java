/*
 * Builds the parts of an upload request: the anti token, the user agent, pinned certificate hashes
 * per host, SDK query parameters, an IPv6 host swap, the URL signing parameter and an
 * overflow-aware scaling helper. Several helpers read runtime switches from UploadConfig. Several
 * ask GalerieService for an inner implementation, which may be null, and they fall back to an
 * empty or library default.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.entity.UploadReq;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.task2.UploadTaskInfo;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadReqUtils {
    /**
     * This map holds one list under a single wildcard host pattern. Entries are looked up by that
     * exact string, not by wildcard matching.
     */
    private static Map<String, List<String>> pinnedShas = new HashMap<>();

    static {
        List<String> shaList = new ArrayList<>();
        shaList.add("sha256/3e9099b5015e8f486c00bcea9d111ee721faba355a89bcf1df69561e3dc6325c");
        shaList.add("sha256/7d05ebb682339f8c9451ee094eebfefa7953a114edb2f44949452fab7d2fc185");
        shaList.add("sha256/7e37cb8b4c47090cab36551ba6f45db840680fba166a952db100717f43053fc2");
        shaList.add("sha256/4348a0e9444c78cb265e058d5e8944b4d84f9662bd26db257f8934a443c70161");
        shaList.add("sha256/cb3ccbb76031e5e0138f8dd39a23f9de47ffc35e43c1144cea27d46a5ab1cb5f");
        shaList.add("sha256/31ad6648f8104138c738f39ea4320133393e3a18cc02296ef97c2ac9ef6731d0");
        shaList.add("sha256/7431e5f4c3c1ce4690774f0b61e05440883ba9a01ed00ba6abd7806ed3b118cf");
        shaList.add("sha256/552f7bdcf1a7af9e6ce672017f4f12abf77240c78e761ac203d1d9d20ac89988");
        shaList.add("sha256/cbb522d7b7f127ad6a0113865bdf1cd4102e7d0759af635a7cf4720dc963c53b");
        shaList.add("sha256/bec94911c2955676db6c0a550986d76e3ba005667c442c9762b4fbb773de228c");
        shaList.add("sha256/179fbc148a3dd00fd24ea13458cc43bfa7f59c8182d783a513f6ebec100c8924");
        shaList.add("sha256/ca42dd41745fd0b81eb902362cf9d8bf719da1bd1b1efc946f5b4c99f42c1b9e");
        shaList.add("sha256/ebd41040e4bb3ec742c9e381d31ef2a41a48b6685c96e7cef3c1df6cd4331c99");
        pinnedShas.put("*.pinduoduo.com", shaList);
    }

    /**
     * The result is non-empty only when two gates pass. Either the request's bucket tag is in the
     * configured tag list or the request enables the anti token itself. Then the URL's path must
     * be in the configured path list. In every other case the result is "".
     */
    public static String getAntiToken(UploadReq uploadReq, String url) {
        Map<String, List<String>> antiTokenMap = UploadConfig.getInstance().getAntiTokenTagMap();
        boolean needEnableAntiTokenByTag = false;
        List<String> needAntiTokenTagList;
        if (antiTokenMap != null &&
                (needAntiTokenTagList = antiTokenMap.get("enable_anti_token_tag")) != null &&
                needAntiTokenTagList.contains(uploadReq.getBucketTag())) {
            needEnableAntiTokenByTag = true;
        }
        if (!needEnableAntiTokenByTag && !uploadReq.getEnableAntiToken()) {
            Logger2.info("Galerie.Upload.UploadReqUtils", "anti token no need");
            return "";
        }
        String path = Uri.parse(url).getPath();
        String anti_token = "";
        Map<String, List<String>> antiTokenPathMap = UploadConfig.getInstance().getAntiTokenPathMap();
        List<String> antiTokenPathList;
        if (antiTokenPathMap != null && (antiTokenPathList = antiTokenPathMap.get("enable_anti_token_path")) != null && antiTokenPathList.contains(path)) {
            long start = System.currentTimeMillis();
            UploadTaskInfo innerImpl = GalerieService.getInstance().getGalerieInnerImpl();
            if (innerImpl != null) {
                anti_token = innerImpl.getAntiToken();
                // the token itself is kept out of the log
                Logger2.info("Galerie.Upload.UploadReqUtils", "get anti token empty:%b, time cost:%d",
                        TextUtils.isEmpty(anti_token), System.currentTimeMillis() - start);
                if (!TextUtils.isEmpty(anti_token)) {
                    return anti_token;
                }
            }
        }
        Logger2.debug("Galerie.Upload.UploadReqUtils", "anti token empty");
        return "";
    }

    /**
     * Falls back to okhttp3.internal.Version.userAgent() when no inner implementation is set or it returns an empty
     * value.
     */
    public static String getUaInfo() {
        String uaInfo;
        UploadTaskInfo innerImpl = GalerieService.getInstance().getGalerieInnerImpl();
        if (innerImpl != null) {
            uaInfo = innerImpl.getUserAgent();
            Logger2.info("Galerie.Upload.UploadReqUtils", "get uaInfo:%s", uaInfo);
            if (!TextUtils.isEmpty(uaInfo)) {
                return uaInfo;
            }
        }
        return okhttp3.internal.Version.userAgent();
    }

    public static Map<String, List<String>> getShaListMap(String host) {
        // A host that is not pinned still gets an entry, mapped to null.
        Map<String, List<String>> pinnedShaListMap = new HashMap<>();
        List<String> shaList = pinnedShas.get(host);
        Logger2.info("Galerie.Upload.UploadReqUtils", "get shaList is", shaList);
        pinnedShaListMap.put(host, shaList);
        return pinnedShaListMap;
    }

    public static String appendSdkParams(String url, UploadReq uploadReq) {
        UploadTaskInfo innerImpl = GalerieService.getInstance().getGalerieInnerImpl();
        String appVersion = "";
        if (innerImpl != null) {
            appVersion = innerImpl.getAppVersion();
        }
        // A "?" at index 0 counts as absent, because the test is > 0. For a URL already containing
        // "?a=1", the parameters are joined with "&". The app version and bucket tag are appended
        // as they are, without encoding.
        if (url.indexOf("?") > 0) {
            url = url + "&sdk_version=android-0.1.29-" + appVersion + "&tag_name=" + uploadReq.getBucketTag();
        } else {
            url = url + "?sdk_version=android-0.1.29-" + appVersion + "&tag_name=" + uploadReq.getBucketTag();
        }
        return url;
    }

    /**
     * The swap happens only when the request's parallel flag is set. Any exception, such as a null
     * host or a null URL, is logged, and the URL is returned unchanged.
     */
    public static String handleIpv6Domain(String url, UploadReq req) {
        try {
            boolean isForceIvp6Domain = req.getParallel();
            Logger2.info("Galerie.Upload.UploadReqUtils", "url isForceIvp6Domain:%b", isForceIvp6Domain);
            if (isForceIvp6Domain) {
                Uri parseUri = Uri.parse(url);
                if (parseUri != null) {
                    String originalHost = parseUri.getHost();
                    Map<String, String> ipv6DomainMap = UploadConfig.getInstance().getIpv6DomainMap();
                    if (ipv6DomainMap != null && ipv6DomainMap.containsKey(originalHost)) {
                        String newHost = UploadConfig.getInstance().getIpv6DomainMap().get(originalHost);
                        Logger2.info("Galerie.Upload.UploadReqUtils", "get new host:" + newHost);
                        if (!TextUtils.isEmpty(newHost) && !TextUtils.equals(newHost, originalHost)) {
                            // replaceFirst treats originalHost as a regular expression. The first
                            // match is normally the host itself, since it comes right after the
                            // scheme.
                            return url.replaceFirst(originalHost, newHost);
                        }
                    }
                } else {
                    Logger2.error("Galerie.Upload.UploadReqUtils", "parse uri error");
                }
            }
        } catch (Exception e) {
            Logger2.warn("Galerie.Upload.UploadReqUtils", "handleUrlIfIpv6 exception:%s", e);
        }

        return url;
    }

    /**
     * Precedence by kind works like this. Images use url_sign when resumable, else sign_private,
     * else cdn_sign. Files use url_sign when resumable, else cdn_sign, with no sign_private
     * branch. Both video kinds always use url_sign. Any other kind returns null, and so does a
     * case where no flag is set.
     */
    public static Pair<String, String> getUrlSign(UploadReq req, UploadTypes.UploadKind uploadKind) {
        Pair<String, String> pair = null;

        switch (uploadKind) {
            case IMAGE_UPLOAD:
                if (req.getResumable()) {
                    pair = getDefaultUrlSign(req);
                } else if (req.getSignPrivate()) {
                    pair = new Pair<>("sign_private", "true");
                } else if (req.getCdnSign()) {
                    pair = new Pair<>("cdn_sign", "true");
                }
                break;
            case FILE_UPLOAD:
                if (req.getResumable()) {
                    pair = getDefaultUrlSign(req);
                } else if (req.getCdnSign()) {
                    pair = new Pair<>("cdn_sign", "true");
                }
                break;
            case VIDEO_UPLOAD:
            case VIDEO_PIPELINE_UPLOAD:
                pair = getDefaultUrlSign(req);
                break;
        }

        if (pair == null) {
            Logger2.info("Galerie.Upload.UploadReqUtils", "getUrlSign null");
        } else {
            Logger2.info("Galerie.Upload.UploadReqUtils", "getUrlSign:%s", pair.toString());
        }

        return pair;
    }

    private static Pair<String, String> getDefaultUrlSign(UploadReq req) {
        // sign_private wins over cdn_sign: with both flags set, the result is ("url_sign", "1").
        if (req.getSignPrivate()) {
            return new Pair<>("url_sign", "1");
        } else if (req.getCdnSign()) {
            return new Pair<>("url_sign", "2");
        }
        return null;
    }

    // value * multiplier / divisor, through BigInteger when the product may overflow
    public static long multiplyDivide(long value, long divisor, long multiplier) {
        // Only the multiplier and divisor are tested against 1e9. Integer division truncates:
        // multiplyDivide(10, 4, 3) gives 30 / 4 = 7. A divisor of 0 throws ArithmeticException on
        // both paths. On the BigInteger path, longValue keeps only the low 64 bits of a result
        // that does not fit in a long.
        if (multiplier < 1000000000 && divisor < 1000000000) {
            return value * multiplier / divisor;
        }
        return BigInteger.valueOf(value).multiply(BigInteger.valueOf(multiplier)).divide(BigInteger.valueOf(divisor)).longValue();
    }
}
