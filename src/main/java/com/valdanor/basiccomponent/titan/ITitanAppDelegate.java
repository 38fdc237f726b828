package com.valdanor.basiccomponent.titan;

import android.content.Context;

import com.tencent.mars.comm.PlatformComm;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * What Titan asks of the app: its identity, business hooks, an HTTP client, a library loader and
 * the shard to use. The PLACE_HOLDER members are the defaults an app may hand back.
 */
public interface ITitanAppDelegate {

    interface IAppInfoProvider {
        TitanAppInfo getAppInfo();

        String getPddId();
    }

    interface IBizFuncDelegate {
        PlatformComm.WifiInfo getWifiInfo(Context context);

        HashMap<String, String> getPreLinkShardKeyInfo(String[] keys);

        StPreLinkShardInfoItem[] getPreLinkShardInfo();

        void ReportChannelState(long obj, String longlinkHost, int longlinkStatus, LongLinkInfo longLinkInfo);

        void onConnectDetailReport(ConnectDetailModel detailModel);

        void bizReportFromTitan(int type, Map<String, String> tags, Map<String, String> fields, Map<String, Long> values);

        void ReportNovaProfile(int errCode, Map<String, String> tags, Map<String, String> kv, Map<String, Long> iv);

        void onRelateService(long start);

        void onServiceConnected();

        boolean heartBeatNeedUseSysAlarm();

        boolean needSkipWakeLock();

        boolean needUseSysAlarm();

        boolean svrClosePing();
    }

    interface IHttpRequestCallback {
        void onResponse(int statusCode, Map<String, String> headers, byte[] body);

        void onFailure(Exception e);
    }

    interface IHttpRequestDelegate {
        void sendHttpRequest(String method, String url, Map<String, String> headers, byte[] body,
                             Map<String, String> extras, IHttpRequestCallback callback);
    }

    interface INTPServiceDelegate {
    }

    interface INativeSoLoader {
        boolean load(Context context, String libName);
    }

    interface INovaLogicDelegate {
        StShardInfo getCurrentDefaultShardInfo();
    }

    IBizFuncDelegate BIZ_FUNC_DELEGATE_PLACE_HOLDER = new IBizFuncDelegate() {
        @Override
        public PlatformComm.WifiInfo getWifiInfo(Context context) {
            return null;
        }

        @Override
        public HashMap<String, String> getPreLinkShardKeyInfo(String[] keys) {
            return new HashMap<>();
        }

        @Override
        public StPreLinkShardInfoItem[] getPreLinkShardInfo() {
            return new StPreLinkShardInfoItem[0];
        }

        @Override
        public void ReportChannelState(long obj, String longlinkHost, int longlinkStatus, LongLinkInfo longLinkInfo) {
        }

        @Override
        public void onConnectDetailReport(ConnectDetailModel detailModel) {
        }

        @Override
        public void bizReportFromTitan(int type, Map<String, String> tags, Map<String, String> fields, Map<String, Long> values) {
        }

        @Override
        public void ReportNovaProfile(int errCode, Map<String, String> tags, Map<String, String> kv, Map<String, Long> iv) {
        }

        @Override
        public void onRelateService(long start) {
        }

        @Override
        public void onServiceConnected() {
        }

        @Override
        public boolean heartBeatNeedUseSysAlarm() {
            return false;
        }

        @Override
        public boolean needSkipWakeLock() {
            return false;
        }

        @Override
        public boolean needUseSysAlarm() {
            return false;
        }

        @Override
        public boolean svrClosePing() {
            return false;
        }
    };

    /**
     * Sends the request with OkHttp and answers on OkHttp's thread.
     */
    IHttpRequestDelegate HTTP_REQUEST_DELEGATE_PLACE_HOLDER = new IHttpRequestDelegate() {
        private final OkHttpClient client = new OkHttpClient();

        @Override
        public void sendHttpRequest(String method, String url, Map<String, String> headers, byte[] body,
                                    Map<String, String> extras, final IHttpRequestCallback callback) {
            Request.Builder builder = new Request.Builder().url(url);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    builder.header(header.getKey(), header.getValue());
                }
            }
            builder.method(method, body == null ? null : RequestBody.create(MediaType.parse("application/octet-stream"), body));
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, java.io.IOException e) {
                    callback.onFailure(e);
                }

                @Override
                public void onResponse(Call call, Response response) throws java.io.IOException {
                    Map<String, String> responseHeaders = new HashMap<>();
                    for (String name : response.headers().names()) {
                        responseHeaders.put(name, response.header(name));
                    }
                    byte[] bytes;
                    try {
                        bytes = response.body() != null ? response.body().bytes() : null;
                    } catch (java.io.IOException e) {
                        callback.onFailure(e);
                        return;
                    }
                    callback.onResponse(response.code(), responseHeaders, bytes);
                }
            });
        }
    };

    INTPServiceDelegate NTP_SERVICE_DELEGATE = new INTPServiceDelegate() {
    };

    INativeSoLoader SO_LOADER_PLACEHOLDER = new INativeSoLoader() {
        @Override
        public boolean load(Context context, String libName) {
            try {
                System.loadLibrary(libName);
                return true;
            } catch (Throwable e) {
                Logger2.error("ITitanAppDelegate", "load %s failed: %s", libName, e.toString());
                return false;
            }
        }
    };

    ITitanAppDelegate PLACE_HOLDER = new ITitanAppDelegate() {
        @Override
        public IBizFuncDelegate getBizFuncDelegate() {
            return BIZ_FUNC_DELEGATE_PLACE_HOLDER;
        }

        @Override
        public IHttpRequestDelegate getHttpRequestDelegate() {
            return HTTP_REQUEST_DELEGATE_PLACE_HOLDER;
        }

        @Override
        public INTPServiceDelegate getNTPServiceDelegate() {
            return NTP_SERVICE_DELEGATE;
        }

        @Override
        public INativeSoLoader getSoLoader() {
            return SO_LOADER_PLACEHOLDER;
        }

        @Override
        public IAppInfoProvider getAppInfoProvider() {
            return new IAppInfoProvider() {
                @Override
                public TitanAppInfo getAppInfo() {
                    return new TitanAppInfo();
                }

                @Override
                public String getPddId() {
                    return "";
                }
            };
        }

        @Override
        public INovaLogicDelegate getNovaLogicDelegate() {
            return () -> null;
        }
    };

    IBizFuncDelegate getBizFuncDelegate();

    IHttpRequestDelegate getHttpRequestDelegate();

    INTPServiceDelegate getNTPServiceDelegate();

    INativeSoLoader getSoLoader();

    IAppInfoProvider getAppInfoProvider();

    INovaLogicDelegate getNovaLogicDelegate();
}
