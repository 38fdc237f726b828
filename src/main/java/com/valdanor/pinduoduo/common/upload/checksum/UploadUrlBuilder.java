package com.valdanor.pinduoduo.common.upload.checksum;

import android.text.TextUtils;

import com.valdanor.pinduoduo.common.upload.entity.ApplicationHostEntity;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadReq;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The URLs of the upload server. Signatures and endpoints are asked of the signature host, the
 * files go to the upload host (the request's own host, else the application's). Each "ByHost"
 * form puts the given host (an IP from the replace-ip map) in place of the name. The debug
 * environment is reached over plain http.
 */
public class UploadUrlBuilder {

    private static final String IMAGE_SIGN_PATH = "/image/signature";
    private static final String FILE_SIGN_PATH = "/file/signature";
    private static final String MESSAGE_SIGN_PATH = "/galerie/business/get_signature";
    private static final String ENDPOINT_PATH = "/api/galerie/endpoint";
    private static final String IMAGE_UPLOAD_PATH = "/v4/store_image";
    private static final String FILE_UPLOAD_PATH = "/v2/general_file";
    private static final String LARGE_FILE_PATH = "/api/galerie/large_file/v2";

    private static String scheme() {
        return GalerieService.getInstance().getGalerieInnerImpl().isDebug() ? "http://" : "https://";
    }

    /**
     * The caller's headers and the user agent; the map may be added to.
     */
    public static Map<String, String> buildHeaders(UploadReq req) {
        Map<String, String> headers = new HashMap<>();
        if (req.getHeaders() != null) {
            headers.putAll(req.getHeaders());
        }
        headers.put("User-Agent", UploadReqUtils.getUaInfo());
        return headers;
    }

    public static String getSignHost(UploadReq req) {
        ApplicationHostEntity hostEntity = req.getHostEntity();
        return hostEntity == null ? "" : hostEntity.getApplicationSignatureHost();
    }

    /**
     * The signature URL on host; isReplaceIp tells that host is an IP standing for the name.
     */
    public static String getSignUrl(String host, UploadReq req, UploadTypes.UploadKind kind, boolean isReplaceIp) {
        boolean image = kind == UploadTypes.UploadKind.IMAGE_UPLOAD || kind == UploadTypes.UploadKind.AVA_TAR_IMAGE;
        return scheme() + host + (image ? IMAGE_SIGN_PATH : FILE_SIGN_PATH);
    }

    public static String getMessageSignUrl(UploadReq req) {
        return scheme() + getSignHost(req) + MESSAGE_SIGN_PATH;
    }

    public static String getEndpointUrl(UploadReq req) {
        return scheme() + getSignHost(req) + ENDPOINT_PATH;
    }

    /**
     * customHost when given, else the application's upload host.
     */
    public static String getUploadHost(UploadReq req, String customHost) {
        if (!TextUtils.isEmpty(customHost)) {
            return customHost;
        }
        ApplicationHostEntity hostEntity = req.getHostEntity();
        return hostEntity == null ? "" : hostEntity.getApplicationUploadHost();
    }

    /**
     * The first IP that ipMap gives for host, or host itself.
     */
    public static String getRealHost(Map<String, List<String>> ipMap, String host) {
        if (ipMap != null && host != null) {
            List<String> ips = ipMap.get(host);
            if (ips != null && !ips.isEmpty() && !TextUtils.isEmpty(ips.get(0))) {
                return ips.get(0);
            }
        }
        return host;
    }

    public static String getFileUploadUrl(UploadReq req, UploadTypes.UploadKind kind) {
        String customHost = req instanceof FileUploadRequest ? ((FileUploadRequest) req).getCustomHost() : req.getUploadHost();
        return getFileUploadUrlByHost(null, getUploadHost(req, customHost), kind, req);
    }

    /**
     * The direct upload URL on host, or on its IP when ipMap holds one. A file request may name
     * its own upload path.
     */
    public static String getFileUploadUrlByHost(Map<String, List<String>> ipMap, String host, UploadTypes.UploadKind kind, UploadReq req) {
        String path = kind == UploadTypes.UploadKind.IMAGE_UPLOAD ? IMAGE_UPLOAD_PATH : FILE_UPLOAD_PATH;
        if (req instanceof FileUploadRequest && !TextUtils.isEmpty(((FileUploadRequest) req).getUploadUrl())) {
            path = ((FileUploadRequest) req).getUploadUrl();
        }
        return scheme() + getRealHost(ipMap, host) + path;
    }

    public static String getQuickUploadUrl(FileUploadRequest req) {
        return getQuickUploadUrlByHost(getUploadHost(req, req.getCustomHost()));
    }

    public static String getQuickUploadUrlByHost(String host) {
        return scheme() + host + LARGE_FILE_PATH + "/quick_upload";
    }

    public static String getInitUrl(FileUploadRequest req, UploadTypes.UploadKind kind) {
        return getInitUrlByHost(getUploadHost(req, req.getCustomHost()), req, kind);
    }

    public static String getInitUrlByHost(String host, FileUploadRequest req, UploadTypes.UploadKind kind) {
        return scheme() + host + LARGE_FILE_PATH + "/upload_init";
    }

    public static String getPartUrl(FileUploadRequest req, UploadTypes.UploadKind kind) {
        return getPartUrlByHost(getUploadHost(req, req.getCustomHost()), req, kind);
    }

    public static String getPartUrlByHost(String host, FileUploadRequest req, UploadTypes.UploadKind kind) {
        return scheme() + host + LARGE_FILE_PATH + "/upload_part";
    }

    public static String getCompleteUrl(FileUploadRequest req, UploadTypes.UploadKind kind) {
        return getCompleteUrlByHost(getUploadHost(req, req.getCustomHost()), req, kind);
    }

    public static String getCompleteUrlByHost(String host, FileUploadRequest req, UploadTypes.UploadKind kind) {
        return scheme() + host + LARGE_FILE_PATH + "/upload_complete";
    }
}
