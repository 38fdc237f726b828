/*
 * Asks the server which candidate component downloads are actually available on the CDN, and
 * narrows the list to match. check turns each RemoteComponentInfo into two or three request
 * entries via buildCompInfoList and posts them once, without retry. Every path hands one result
 * code and one list to the callback. On success the list holds the candidates with at least one
 * allowed variant, and BR variants the server reports as missing are deprecated on them. On any
 * failure the list comes from getReleaseInfo, which keeps the candidates whose releaseStatus is 2.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.CDNCheckResultReporter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class CDNCheckHelper {

    private static final String TAG = "Vita.PullPush.CDNCheckHelper";

    private static HttpUrl getUrl() {
        String prefixUrl = VitaContext.getVitaProvider().providerHost();
        String url = "/api/one-gateway-client/zone/v1/component/cdn/check";

        return HttpUrl.e(prefixUrl + url);
    }

    /**
     * The non-negative values are compared with CDNCheckCompResult.code, and only NOT_EXISTS is
     * acted on here. The negative ones are produced locally and passed to the callback together
     * with the fallback list.
     */
    public static final int SUCCESS = 0;
    public static final int DISABLE = 1;
    public static final int BLOCKED = 2;
    public static final int NO_RELATION = 3;
    public static final int ABANDONED = 4;
    public static final int NOT_EXISTS = 5;
    public static final int DOWNLOAD_AMOUNT_LIMIT = 6;
    public static final int OTHER_VERSION_HIT = 7;
    public static final int ERROR_UTL = -1;
    public static final int REQUEST_FAILED = -2;
    public static final int ERROR_RESPONSE_ILLEGAL = -3;

    public interface CDNCheckCallback {
        void onCallback(int errorCode, List<RemoteComponentInfo> downLoadInfoList);
    }

    /**
     * An empty input is handed straight back with SUCCESS, and no request is made. isAutoUpgrade
     * only reaches the result reporter.
     */
    public static void check(final List<RemoteComponentInfo> originalList, boolean isAutoUpgrade, final CDNCheckCallback checkCallback) {
        if (MapUtils.isEmpty(originalList)) {
            checkCallback.onCallback(SUCCESS, originalList);
            return;
        }

        HttpUrl url = getUrl();

        // Without a URL no request can be made, so the caller gets ERROR_UTL and the
        // release-status fallback list.
        if (url == null) {
            Logger2.logE(TAG, "empty url");
            checkCallback.onCallback(ERROR_UTL, getReleaseInfo(originalList));
            return;
        }

        // The factory returns Object, so the ternary casts it to whichever of the two builder
        // types it is. Both branches put the same components list under "components".
        Object builder = VitaJsonBodyUtils.generateJsonBodyBuilder();

        RequestBody body = (builder instanceof VitaHttpJsonBody.JsonBodyBuilder) ?
                ((VitaHttpJsonBody.JsonBodyBuilder) builder).put("components", buildCompInfoList(originalList)).build()
                :
                ((ResourceSupplier.JsonBodyBuilder) builder).put("components", buildCompInfoList(originalList)).build();

        // Retries are disabled, so a single network failure goes straight to onFailure and the
        // fallback list.
        QuickCall.getBuilder(url.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .setRetry(false).body(body).build()
                .enqueue(new QuickCall.QuickCallback<CDNCheckResp>() {
                    @Override
                    public void onResponse(HttpQuickResponse<CDNCheckResp> quickResponse) {
                        // A null or unsuccessful response and a null body are all treated as
                        // illegal responses, and each falls back to getReleaseInfo.
                        if (quickResponse == null || !quickResponse.isSuccessful()) {
                            Logger2.logI(TAG, "response error");
                            checkCallback.onCallback(ERROR_RESPONSE_ILLEGAL, getReleaseInfo(originalList));
                            return;
                        }

                        CDNCheckResp cdnCheckResp = quickResponse.getBody();

                        if (cdnCheckResp == null) {
                            Logger2.logI(TAG, "empty check response");
                            checkCallback.onCallback(ERROR_RESPONSE_ILLEGAL, getReleaseInfo(originalList));
                            return;
                        }
                        List<RemoteComponentInfo> downloadList = new ArrayList<>();
                        List<CDNCheckResp.CDNCheckCompResult> diffDisableList = new ArrayList<>();
                        // Each component can appear in up to three results: BR diff, BR full and
                        // 7z full. It is added to downloadList if any of them allows download,
                        // matched on build number and unique name. Denied results are only logged,
                        // except NOT_EXISTS ones, which are kept for the second pass.
                        for (CDNCheckResp.CDNCheckCompResult result : cdnCheckResp.objectList) {
                            if (!result.allowDownload) {
                                if (result.code == NOT_EXISTS) {
                                    diffDisableList.add(result);
                                }
                                Logger2.logI(TAG, "comp : %s, buildNo : %s, is not allowed download, errorCode = %s",
                                        result.compId, result.buildNo, result.code);
                                continue;
                            }
                            for (RemoteComponentInfo remoteComponentInfo : originalList) {
                                if (isMatch(result, remoteComponentInfo)) {
                                    // The contains check stops a second allowed variant of the
                                    // same component from adding it twice, and break stops at the
                                    // first matching candidate.
                                    if (!downloadList.contains(remoteComponentInfo)) {
                                        downloadList.add(remoteComponentInfo);
                                    }
                                    break;
                                }
                            }
                        }

                        // A missing BR package deprecates the matching BR diff or BR full download
                        for (CDNCheckResp.CDNCheckCompResult fullDisableComp : diffDisableList) {
                            String name = fullDisableComp.compId;

                            // Example: component A build 5 is sent as BR diff, BR full and 7z
                            // full. If 7z full is allowed and BR diff comes back NOT_EXISTS, A is
                            // in downloadList and deprecateBrDiff is called on it. A missing 7z
                            // package is ignored here, because only the BR compress type passes
                            // the check.
                            for (RemoteComponentInfo remoteComp : downloadList) {
                                if (StringUtils.contentEquals(remoteComp.uniqueName, name)
                                        && StringUtils.contentEquals(remoteComp.buildNumber, fullDisableComp.buildNo)
                                        && fullDisableComp.compressType == CDNCheckCompInfo.CompressType.BR) {
                                    if (fullDisableComp.diff) {
                                        remoteComp.deprecateBrDiff();
                                    } else {
                                        remoteComp.deprecateBrDFull();
                                    }
                                }
                            }
                        }

                        Logger2.logI(TAG, "cdn check success, download info size : %s", originalList.size());

                        // The reporter sees the whole server response, denied results included,
                        // before the caller is notified.
                        CDNCheckResultReporter.report(cdnCheckResp, isAutoUpgrade);

                        // downloadList holds references taken from originalList, ordered by the
                        // server results rather than by the input.
                        checkCallback.onCallback(SUCCESS, downloadList);
                    }

                    @Override
                    public void onFailure(IOException e) {
                        Logger2.logW(TAG, "onFailure, exception : ", e);
                        checkCallback.onCallback(REQUEST_FAILED, getReleaseInfo(originalList));
                    }
                });
    }

    /**
     * Fallback list for every failure path. It keeps, in input order, only the entries whose
     * releaseStatus equals 2, and leaves the input list as it is.
     */
    private static List<RemoteComponentInfo> getReleaseInfo(List<RemoteComponentInfo> originalList) {
        List<RemoteComponentInfo> releaseList = new ArrayList<>();

        for (RemoteComponentInfo remoteComponentInfo : originalList) {
            if (remoteComponentInfo.releaseStatus == 2) {
                releaseList.add(remoteComponentInfo);
            }
        }
        return releaseList;
    }

    /**
     * Compares build number and unique name with StringUtils.contentEquals. Compression type and
     * diff flag are ignored, so any allowed variant selects the component.
     */
    private static boolean isMatch(CDNCheckResp.CDNCheckCompResult result, RemoteComponentInfo remoteComponentInfo) {
        return StringUtils.contentEquals(remoteComponentInfo.buildNumber, result.buildNo)
                && StringUtils.contentEquals(remoteComponentInfo.uniqueName, result.compId);
    }

    /**
     * Null or empty input gives an empty list, and null entries are skipped. Each remaining
     * component yields a BR full and a 7z full entry, preceded by a BR diff entry when supportDiff
     * is set. Example: two components, one of which supports diff, give 3 + 2 = 5 entries.
     */
    public static List<CDNCheckCompInfo> buildCompInfoList(Collection<RemoteComponentInfo> originalList) {
        if (originalList == null || originalList.size() <= 0) {
            return new ArrayList<>();
        }

        List<CDNCheckCompInfo> result = new ArrayList<>();

        for (RemoteComponentInfo info : originalList) {
            if (info == null) {
                continue;
            }

            if (info.supportDiff) {
                result.add(CDNCheckCompInfo.buildDiffBr(info));
            }

            result.add(CDNCheckCompInfo.buildFullBr(info));
            result.add(CDNCheckCompInfo.buildFull7z(info));
        }

        return result;
    }
}
